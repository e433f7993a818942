// Stand-in for Play services (not on Maven Central): receives a PendingResult's result.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
	void onResult(R result);
}
