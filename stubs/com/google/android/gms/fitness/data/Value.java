// Stand-in for Play services (not on Maven Central): a data point's value.
package com.google.android.gms.fitness.data;

public class Value {
	private final int value;

	Value(int value) {
		this.value = value;
	}

	public int asInt() {
		return value;
	}
}
