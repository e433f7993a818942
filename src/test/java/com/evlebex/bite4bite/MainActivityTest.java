/*
 * Checks MainActivity's start: its toolbar, the site's first page, and the activity-recognition
 * request on which the step service depends, both granted and refused.
 */
package com.evlebex.bite4bite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends Harness
{
	@Test
	public void opensTheSiteAndStartsCountingOnceActivityRecognitionIsGranted()
	{
		open();
		for (int id : new int[]{R.id.tool_band, R.id.tool_gps, R.id.tool_pic, R.id.tool_refresh, R.id.tool_barcode, R.id.tool_heartrate})
		{
			assertNotNull(activity.findViewById(id));
		}
		assertNotNull(Globals.uploadProgress);
		// The first page is the site's root on Globals.domain, with os=android.
		assertEquals("https://" + Globals.domain + "/?os=android", shadowOf(activity.getWView()).getLastLoadedUrl());
		assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		// Only after this grant does the app ask for its service; startRequestedService asserts
		// that the service is StepService.
		grant(MainActivity.MY_PERMISSIONS_REQUEST_ACTIVITY_REC, Manifest.permission.ACTIVITY_RECOGNITION);
		StepService service = startRequestedService();
		assertSame(service, Globals.stepService);
		// The started service puts itself in Globals.stepService and records its notification
		// text.
		assertEquals("Counting your steps...", Globals.g_lastNotifyMsg);
	}

	@Test
	public void refusingActivityRecognitionOffersTheAppsSettings()
	{
		open();
		answer(MainActivity.MY_PERMISSIONS_REQUEST_ACTIVITY_REC, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, -1);
		// A refusal starts no service.
		assertTrue(shadowOf(activity).getNextStartedService() == null);

		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Permission Needed", shadowOf(alert).getTitle());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This runs any work the click left queued on the main looper before the started activity
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = nextStarted();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The button opens this app's page in the system settings, named by its package URI.
		assertEquals("package:com.evlebex.bite4bite", settings.getData().toString());
	}
}
