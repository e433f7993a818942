// Stand-in for Play services (not on Maven Central): asks for the data sources of some data types.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.Arrays;
import java.util.List;

public class DataSourcesRequest {
	public static class Builder {
		private DataType[] dataTypes = new DataType[0];

		public Builder setDataTypes(DataType... dataTypes) {
			this.dataTypes = dataTypes;
			return this;
		}

		/**
		 * Empty types pass; Play services throws.
		 */
		public DataSourcesRequest build() {
			return new DataSourcesRequest(Arrays.asList(dataTypes));
		}
	}

	private final List<DataType> dataTypes;

	private DataSourcesRequest(List<DataType> dataTypes) {
		this.dataTypes = dataTypes;
	}

	public List<DataType> getDataTypes() {
		return dataTypes;
	}
}
