// Stand-in for Play services (not on Maven Central): a field of a data point.
package com.google.android.gms.fitness.data;

public class Field {
	public static final Field FIELD_STEPS = new Field();
}
