// Stand-in for Play services (not on Maven Central): the Fitness sensors API and the step devices behind
// it. The devices' side is a test's: addDataSource() makes a device's source known, sendSteps()
// hands its data points to the listeners added for that source.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SensorsApi {
	private final List<DataSource> sources = new ArrayList<>();
	private final Map<OnDataPointListener, DataSource> listeners = new LinkedHashMap<>();

	public PendingResult<DataSourcesResult> findDataSources(GoogleApiClient client, DataSourcesRequest request) {
		List<DataSource> found = new ArrayList<>();
		for (DataSource source : sources) {
			if (request.getDataTypes().contains(source.getDataType())) {
				found.add(source);
			}
		}
		return new PendingResult<>(new DataSourcesResult(found));
	}

	/**
	 * Returns void, unlike Play services' add and remove, which return a PendingResult.
	 */
	public void add(GoogleApiClient client, SensorRequest request, OnDataPointListener listener) {
		listeners.put(listener, request.getDataSource());
	}

	public void remove(GoogleApiClient client, OnDataPointListener listener) {
		listeners.remove(listener);
	}

	public void addDataSource(DataSource source) {
		sources.add(source);
	}

	public void sendSteps(DataSource source, int steps) {
		for (Map.Entry<OnDataPointListener, DataSource> entry : new ArrayList<>(listeners.entrySet())) {
			if (entry.getValue() == source) {
				entry.getKey().onDataPoint(new DataPoint(steps));
			}
		}
	}
}
