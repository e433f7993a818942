package com.evlebex.bite4bite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;

import com.evlebex.bite4bite.site.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the tests share: the site's server stand-in on localhost, the host's answers to permission
 * requests and service starts, a log of what the web view loads, and clean Globals between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.LoadLog.class)
public abstract class Harness
{
	/**
	 * Static, so one server serves every test in the run; port 0 takes a free port.
	 */
	static SiteServer site;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/** Keeps every URL the web view is asked to load, javascript: calls included. */
	@Implements(WebView.class)
	public static class LoadLog extends ShadowWebView
	{
		/**
		 * Loads can arrive from other threads while a test reads the list.
		 */
		static final List<String> loads = new CopyOnWriteArrayList<>();

		@Implementation
		protected void loadUrl(String url)
		{
			loads.add(url);
			// super keeps ShadowWebView's record of the last URL, which tests also read.
			super.loadUrl(url);
		}
	}

	@Before
	public void startSite() throws Exception
	{
		if (site == null)
		{
			site = new SiteServer(0);
		}
		// Emptied per test so posts() sees only this test's requests.
		site.taken.clear();
		LoadLog.loads.clear();
		// Points the app at the local server on its port.
		Globals.domain = "localhost:" + site.port();
	}

	@After
	public void resetGlobals() throws Exception
	{
		if (Globals.reqserv != null)
		{
			// as RequestsService.onDestroy does on Android, where Thread.stop only throws
			// (an interrupt that lands outside a sleep can be lost, so it is repeated)
			Globals.reqserv.isRunning = false;
			// Up to 200 tries of 100 ms, 20 seconds in all.
			for (int i = 0; i < 200 && Globals.reqserv.mythread.isAlive(); i++)
			{
				Globals.reqserv.mythread.interrupt();
				Globals.reqserv.mythread.join(100);
			}
		}
		if (Globals.mDbHelper != null)
		{
			// Closed before the reference is dropped.
			Globals.mDbHelper.close();
		}
		// Globals' statics outlive a test, and initObjects returns at once while reqserv is
		// non-null, so the next test starts fresh only if this is null.
		Globals.reqserv = null;
		Globals.mDbHelper = null;
		Globals.gfit = null;
		Globals.stepService = null;
		Globals.activity = null;
		Globals.uploadProgress = null;
		Globals.servicesStarted = false;
		Globals.trackingLocation = false;
		Globals.detectingHeartRate = false;
		Globals.reqPreciseLocation = true;
		Globals.sessionId = "";
		Globals.accessCode = "";
		Globals.gcmToken = "";
		Globals.g_dataSourceId = "";
		Globals.loadError = false;
	}

	/** The app as a user opens it. */
	MainActivity open()
	{
		// setup takes the activity through create, start and resume to visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	/** Answers the activity's permission request as the system does; 0 grants, -1 refuses. */
	void answer(int requestCode, String[] permissions, int... results)
	{
		// results needs one entry per permission; a grant is made app-wide first so
		// checkSelfPermission agrees with the result.
		for (int i = 0; i < permissions.length; i++)
		{
			if (results[i] == 0)
			{
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions[i]);
			}
		}
		Intent data = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		// This prefix routes the result to onRequestPermissionsResult, as the system's own answer
		// does.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
	}

	void grant(int requestCode, String permission)
	{
		answer(requestCode, new String[]{permission}, 0);
	}

	/** The next activity that the app started, past its permission requests. */
	Intent nextStarted()
	{
		Intent intent;
		// requestPermissions starts an activity of its own; those are skipped. Null when nothing
		// else was started.
		do
		{
			intent = shadowOf(activity).getNextStartedActivity();
		}
		while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
		return intent;
	}

	/** The page reports that it has loaded. */
	WView loadPage()
	{
		WView view = activity.getWView();
		// Progress 100 is the end of a load.
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		return view;
	}

	/** Starts the service that the app asked the system to start, as the system does. */
	StepService startRequestedService()
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(StepService.class.getName(), intent.getComponent().getClassName());
		// Flags 0 and start id 1, as a first start.
		return Robolectric.buildService(StepService.class, intent).create().startCommand(0, 1).get();
	}

	/** Opens the app, grants activity recognition and starts the step service; waits for the upload thread's first sleep. */
	StepService startSteps() throws Exception
	{
		open();
		grant(MainActivity.MY_PERMISSIONS_REQUEST_ACTIVITY_REC, Manifest.permission.ACTIVITY_RECOGNITION);
		StepService service = startRequestedService();
		// mainSleep shows the upload thread has reached its wait.
		waitFor(() -> Globals.reqserv.mainSleep);
		return service;
	}

	static SensorManager sensors()
	{
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Gives the phone a sensor of the type. */
	static Sensor addSensor(int type)
	{
		Sensor sensor = ShadowSensor.newInstance(type);
		shadowOf(sensors()).addSensor(sensor);
		return sensor;
	}

	/** The sensor reports the value. */
	static void sense(Sensor sensor, float value)
	{
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{value}).build(), sensor);
	}

	static String notice(StepService service)
	{
		return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The first column of each row of the query. */
	static List<String> column(String sql)
	{
		List<String> values = new ArrayList<>();
		try (Cursor cursor = Globals.mDbHelper.getReadableDatabase().rawQuery(sql, null))
		{
			while (cursor.moveToNext())
			{
				// getString reads any column type as text, null for NULL.
				values.add(cursor.getString(0));
			}
		}
		return values;
	}

	/** What the site took at the endpoint. */
	static List<SiteServer.Post> posts(String endpoint)
	{
		List<SiteServer.Post> posts = new ArrayList<>();
		for (SiteServer.Post post : site.taken)
		{
			// Every service lives under /service/.
			if (post.path.equals("/service/" + endpoint))
			{
				posts.add(post);
			}
		}
		return posts;
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// idleFor runs the looper's due tasks; the sleep gives the app's own threads real time.
		for (int i = 0; i < 200 && !condition.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// Runs anything still due before the last check, which fails the test on timeout.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.call());
	}
}
