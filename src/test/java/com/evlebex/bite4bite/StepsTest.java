/*
 * Exercises the step service end to end. Sensor readings become steps in the notification and in
 * the stepchunk table, and chunks are posted to the local site server and deleted only once
 * accepted. Further tests cover a boot broadcast starting the service and the notification text
 * built from requests, messages and step totals. The tests share static state in Globals and
 * StepService, and use Harness helpers to wait on the upload thread and to read the database.
 */
package com.evlebex.bite4bite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;

import com.evlebex.bite4bite.site.SiteServer;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

public class StepsTest extends Harness
{
	@Test
	public void sensorEventsCountOnceEachIntoOneChunkAndTheNotification() throws Exception
	{
		Sensor detector = addSensor(Sensor.TYPE_STEP_DETECTOR);
		Sensor counter = addSensor(Sensor.TYPE_STEP_COUNTER);
		StepService service = startSteps();

		// the counter's first reading and a reading below it are baselines; steps already detected are not counted again
		for (float[] event : new float[][]{{0, 1}, {1, 100}, {1, 103}, {0, 1}, {1, 104}, {1, 2}, {1, 4}})
		{
			// Each pair picks the sensor (0 for the detector, anything else for the counter) and
			// gives the value sensed.
			sense(event[0] == 0 ? detector : counter, event[1]);
		}
		assertEquals("You have taken 7 steps today...", notice(service));
		// The whole run ends up in a single chunk row, holding the same 7 as the notification.
		assertEquals(Collections.singletonList("7"), column("SELECT numsteps FROM stepchunk"));
	}

	@Test
	public void chunksGoToTheSiteAndLeaveOnlyWhenAcceptedAndRefreshWakesTheUpload() throws Exception
	{
		// The site server refuses any post that lacks a session id or an access code, so both must
		// be set for the upload to be accepted.
		Globals.sessionId = "s1";
		Globals.accessCode = "a1";
		startSteps();
		StepService.onStep(5);
		waitFor(() -> column("SELECT _id FROM stepchunk").isEmpty() && UploadProgress.m_complete);
		SiteServer.Post chunk = posts("PostStepTimeChunk.php").get(0);
		assertEquals("5", chunk.json().getString("steps"));
		// The timestamp is sent in seconds, so it is compared with the current milliseconds
		// divided by 1000, allowing a minute of slack.
		assertTrue(Math.abs(Long.parseLong(chunk.json().getString("timestamp")) - System.currentTimeMillis() / 1000) < 60);
		assertTrue(LoadLog.loads.contains("javascript:onStepsUploaded();"));

		// push token: registered once for the session
		SiteServer.Post token = posts("SetSessionToken.php").get(0);
		assertEquals(InstanceID.getInstance(activity).getToken("YOUR_GCM_SENDER_ID", "GCM", null), token.json().getString("token"));
		assertEquals("s1", token.query.get("session_id"));

		// Waits for the upload thread to sleep before emptying the session, so the next chunk goes
		// out under the empty session and is refused.
		waitFor(() -> Globals.reqserv.mainSleep);
		Globals.sessionId = "";
		StepService.onStep(2);
		waitFor(() -> posts("PostStepTimeChunk.php").size() == 2 && UploadProgress.m_error);
		// The refused chunk of 2 steps stays in the table for a later upload.
		assertEquals(Collections.singletonList("2"), column("SELECT numsteps FROM stepchunk"));

		waitFor(() -> Globals.reqserv.mainSleep);
		Globals.sessionId = "s1";
		// Refresh tells the page and wakes the upload thread, which now sends the kept chunk under
		// s1.
		activity.findViewById(R.id.tool_refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(LoadLog.loads.contains("javascript:onRefreshClicked();"));
		waitFor(() -> column("SELECT _id FROM stepchunk").isEmpty());
		// once for s1, once for the empty session, which the site refused; not again for s1
		assertEquals(2, posts("SetSessionToken.php").size());
	}

	@Test
	public void bootStartsTheServiceOnceAndItsEndSetsTheRestartAlarm()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Two boot broadcasts leave exactly one started-service intent queued; the second read
		// returns null.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(StepService.class.getName(), started.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());

		addSensor(Sensor.TYPE_STEP_DETECTOR);
		// Creating and then destroying the service unregisters its step listener and schedules an
		// alarm 1000 ms ahead on the elapsed-realtime clock, aimed at StepService.
		ServiceController<StepService> service = Robolectric.buildService(StepService.class, started).create();
		service.destroy();
		assertFalse(shadowOf(sensors()).hasListener(service.get()));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
		assertEquals(StepService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void notificationPutsRequestsAndMessagesBeforeStepsAndCountsTheStickyTotal() throws Exception
	{
		StepService service = startSteps();
		// The arguments are friend requests, unviewed messages, steps, calories and miles. Any
		// requests or messages replace the step figures, steps get a thousands separator, and
		// calories are cut to a whole number (56.7 shows as 56).
		StepService.setNotify(2, 3, 100, 5, 1);
		assertEquals("2 friend request(s), 3 unviewed message(s)", notice(service));
		StepService.setNotify(2, 0, 100, 5, 1);
		assertEquals("2 friend request(s)", notice(service));
		StepService.setNotify(0, 3, 100, 5, 1);
		assertEquals("3 unviewed message(s)", notice(service));
		StepService.setNotify(0, 0, 1234, 56.7, 2.5);
		assertEquals("Steps: 1,234  |  Calories: 56  |  Miles: 2.5", notice(service));
		// With filtering on and the car flag set, the line ends with the vehicle notice instead of
		// calories and miles. Both flags are static, so they are reset at once.
		Globals.filterActivites = Globals.inCar = true;
		StepService.setNotify(0, 0, 1234, 56.7, 2.5);
		Globals.filterActivites = Globals.inCar = false;
		assertEquals("Steps: 1,234 | In Vehicle detected...", notice(service));

		// Two sticky totals for today leave one sticky row of 6000. The 4 new steps add to it for
		// 6,004, but only those 4 are posted.
		StepService.insertTodaysSteps(5000);
		StepService.insertTodaysSteps(6000);
		StepService.onStep(4);
		assertEquals("You have taken 6,004 steps today...", notice(service));
		waitFor(() -> posts("PostStepTimeChunk.php").size() == 1);
		assertEquals("4", posts("PostStepTimeChunk.php").get(0).json().getString("steps"));
		assertEquals(Collections.singletonList("6000"), column("SELECT numsteps FROM stepchunk WHERE sticky = 1"));
	}
}
