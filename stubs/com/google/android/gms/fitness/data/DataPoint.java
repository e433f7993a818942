// Stand-in for Play services (not on Maven Central): one reading of a step device: its steps.
package com.google.android.gms.fitness.data;

public class DataPoint {
	private final int steps;

	public DataPoint(int steps) {
		this.steps = steps;
	}

	/**
	 * Field is ignored; always the steps.
	 */
	public Value getValue(Field field) {
		return new Value(steps);
	}
}
