// Stand-in for Play services (not on Maven Central): asks for the live data points of one data source.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;

public class SensorRequest {
	public static class Builder {
		private DataSource dataSource;

		public Builder setDataSource(DataSource dataSource) {
			this.dataSource = dataSource;
			return this;
		}

		/**
		 * Unset source passes; Play services throws.
		 */
		public SensorRequest build() {
			return new SensorRequest(dataSource);
		}
	}

	private final DataSource dataSource;

	private SensorRequest(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DataSource getDataSource() {
		return dataSource;
	}
}
