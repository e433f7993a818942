// Stand-in for Play services (not on Maven Central): the entry point of the Fitness APIs.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public class Fitness {
	public static final Api SENSORS_API = new Api();
	public static final SensorsApi SensorsApi = new SensorsApi();
}
