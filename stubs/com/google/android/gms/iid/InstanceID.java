// Stand-in for Play services' InstanceID (not on Maven Central), the push service's registration:
// gives this install one random token, kept in the app's preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("InstanceID", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/**
	 * Local random token; Play services asks its server.
	 */
	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String key = authorizedEntity + "|" + scope;
		if (!prefs.contains(key)) {
			prefs.edit().putString(key, UUID.randomUUID().toString()).commit();
		}
		return prefs.getString(key, null);
	}
}
