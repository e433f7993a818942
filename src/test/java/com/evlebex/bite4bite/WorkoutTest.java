/*
 * Follows a GPS hike: the toolbar button, the disclosure dialog, the location permission answers,
 * simulated fixes fed to the location manager, and a stop that posts the hike to the local site
 * server and empties the hike tables. A second run with precise location granted checks the
 * provider used and that nothing more is posted.
 */
package com.evlebex.bite4bite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.evlebex.bite4bite.site.SiteServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class WorkoutTest extends Harness
{
	/**
	 * answer() takes one result per entry in this order, coarse first and fine second.
	 */
	private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * Taps the GPS button, accepts the location disclosure, and runs the main looper so the
	 * permission request that follows is made.
	 */
	private void tapGpsAndStart()
	{
		activity.findViewById(R.id.tool_gps).performClick();
		AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Fit-Stepper - Location Disclosure", shadowOf(disclosure).getTitle());
		disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a network fix at longitude 1.5 and latitude 2.5; callers vary only the time, and the
	 * elapsed-realtime stamp is read from the current clock.
	 */
	private static Location fix(long time)
	{
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLongitude(1.5);
		fix.setLatitude(2.5);
		fix.setTime(time);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}

	@Test
	public void gpsTracksAHikeWhoseEndSendsItToTheSite() throws Exception
	{
		Globals.sessionId = "s1";
		Globals.accessCode = "a1";
		open();
		View gps = activity.findViewById(R.id.tool_gps);
		tapGpsAndStart();
		// Grants coarse (0) and denies fine (-1), which brings up the dialog asking again for
		// precise location.
		answer(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION, LOCATION, 0, -1);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Precise Location Request", shadowOf(again).getTitle());
		again.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the neutral button, the precise request is answered coarse-only again; tracking
		// still starts, and the precise-request flag ends cleared.
		answer(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION_PRECISE, LOCATION, 0, -1);
		assertTrue(Globals.trackingLocation);
		assertFalse(Globals.reqPreciseLocation);
		assertEquals(R.drawable.gps_selected, shadowOf(gps.getBackground()).getCreatedFromResId());

		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// The first fix carries accuracy, vertical accuracy and altitude; the second fix has none
		// of them.
		Location precise = fix(1500000000123L);
		precise.setAccuracy(4);
		precise.setVerticalAccuracyMeters(3);
		precise.setAltitude(100);
		shadowOf(locations).simulateLocation(precise);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(locations).simulateLocation(fix(1500000001123L));
		shadowOf(Looper.getMainLooper()).idle();

		waitFor(() -> Globals.reqserv.mainSleep);
		long before = System.currentTimeMillis() / 1000;
		gps.performClick();
		assertFalse(Globals.trackingLocation);
		assertNull(gps.getBackground());
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		waitFor(() -> column("SELECT _id FROM hike").isEmpty() && column("SELECT _id FROM hikelocation").isEmpty());
		SiteServer.Post workout = posts("PostWorkout.php").get(0);
		JSONObject json = workout.json();
		// Each point is longitude, latitude, time in seconds (1500000000123 ms gives 1500000000),
		// accuracy, vertical accuracy and altitude, with null for values the fix lacks and |
		// between points.
		assertEquals("1.5,2.5,1500000000,4.0,3.0,100.0|1.5,2.5,1500000001,null,null,null", json.getString("data"));
		assertTrue(Long.parseLong(json.getString("start")) <= Long.parseLong(json.getString("end")));
		assertTrue(Long.parseLong(json.getString("end")) >= before);
		assertTrue(LoadLog.loads.contains("javascript:onHikeUploaded();"));

		// with precise location granted the GPS is asked; a hike without points is dropped unsent
		tapGpsAndStart();
		// Granting both permissions registers one listener on the GPS provider.
		answer(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION_PRECISE, LOCATION, 0, 0);
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		waitFor(() -> Globals.reqserv.mainSleep);
		gps.performClick();
		waitFor(() -> column("SELECT _id FROM hike").isEmpty());
		assertEquals(1, posts("PostWorkout.php").size());
	}
}
