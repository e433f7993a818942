// Stand-in for Play services (not on Maven Central): the data sources that a request found.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSource;

import java.util.List;

public class DataSourcesResult {
	private final List<DataSource> dataSources;

	public DataSourcesResult(List<DataSource> dataSources) {
		this.dataSources = dataSources;
	}

	public List<DataSource> getDataSources() {
		return dataSources;
	}
}
