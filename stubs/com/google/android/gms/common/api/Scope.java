// Stand-in for Play services (not on Maven Central): an OAuth scope that a client asks the user for.
package com.google.android.gms.common.api;

public class Scope {
	public Scope(String scopeUri) {
	}
}
