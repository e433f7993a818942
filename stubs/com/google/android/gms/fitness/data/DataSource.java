// Stand-in for Play services (not on Maven Central): a device's stream of fitness data.
package com.google.android.gms.fitness.data;

public class DataSource {
	public static class Builder {
		private DataType dataType;
		private String streamName = "";

		public Builder setDataType(DataType dataType) {
			this.dataType = dataType;
			return this;
		}

		public Builder setStreamName(String streamName) {
			this.streamName = streamName;
			return this;
		}

		/**
		 * This stub builds without a data type; Play services throws when none is set.
		 */
		public DataSource build() {
			return new DataSource(dataType, streamName);
		}
	}

	private final DataType dataType;
	private final String streamName;

	private DataSource(DataType dataType, String streamName) {
		this.dataType = dataType;
		this.streamName = streamName;
	}

	public DataType getDataType() {
		return dataType;
	}

	public String getStreamName() {
		return streamName;
	}

	public String getStreamIdentifier() {
		return "raw:" + dataType.getName() + ":" + streamName;
	}
}
