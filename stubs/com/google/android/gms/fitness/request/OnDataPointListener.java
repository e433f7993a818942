// Stand-in for Play services (not on Maven Central): receives the data points of a sensor request.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;

public interface OnDataPointListener {
	void onDataPoint(DataPoint dataPoint);
}
