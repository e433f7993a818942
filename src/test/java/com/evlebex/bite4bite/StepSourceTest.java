/*
 * Checks how the step-counting source is chosen and how a sign-in activity result is handled. Each
 * test sets up sensors or fit data sources, opens the activity through the Harness helpers, and
 * then reads back the chooser dialog, the sensor manager's listeners, the BITE4BITE preferences
 * and the service's notification text.
 */
package com.evlebex.bite4bite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.Sensor;
import android.os.Looper;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StepSourceTest extends Harness
{
	/**
	 * Clicks the band button, then runs the queued main-looper work so the dialog is built, and
	 * returns the newest dialog; callers rely on that dialog being the chooser.
	 */
	private AlertDialog tapBand()
	{
		activity.findViewById(R.id.tool_band).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void bandOffersFitSourcesAndThePickedOneCountsTheSteps() throws Exception
	{
		DataSource band = new DataSource.Builder().setDataType(DataType.TYPE_STEP_COUNT_DELTA).setStreamName("Acme Band").build();
		Fitness.SensorsApi.addDataSource(band);
		addSensor(Sensor.TYPE_STEP_DETECTOR);
		open();
		grant(MainActivity.MY_PERMISSIONS_REQUEST_ACTIVITY_REC, Manifest.permission.ACTIVITY_RECOGNITION);

		// the service is not running yet, so there is no GFit
		AlertDialog chooser = tapBand();
		assertEquals("Select a step counter source:", shadowOf(chooser).getTitle());
		assertArrayEquals(new CharSequence[]{"Android Step Sensor"}, shadowOf(chooser).getItems());

		// Once the service is started, the fit data source is listed second, and the phone sensor
		// at position 0 stays checked.
		StepService service = startRequestedService();
		chooser = tapBand();
		assertArrayEquals(new CharSequence[]{"Android Step Sensor", "Acme Band"}, shadowOf(chooser).getItems());
		assertEquals(0, chooser.getListView().getCheckedItemPosition());
		shadowOf(chooser).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(band.getStreamIdentifier(), activity.getSharedPreferences("BITE4BITE", 0).getString("dataSource", null));
		// Picking the band stores its stream identifier and removes the service's sensor listener,
		// so only the band's 12 steps reach the count.
		assertFalse(shadowOf(sensors()).hasListener(service));
		Fitness.SensorsApi.sendSteps(band, 12);
		assertEquals("You have taken 12 steps today...", notice(service));

		chooser = tapBand();
		assertEquals(1, chooser.getListView().getCheckedItemPosition());
		// Switching back to the phone sensor registers the service again, and the 5 steps the band
		// sends afterwards leave the count at 12.
		shadowOf(chooser).clickOnItem(0);
		assertTrue(shadowOf(sensors()).hasListener(service));
		Fitness.SensorsApi.sendSteps(band, 5);
		assertEquals("You have taken 12 steps today...", notice(service));
	}

	@Test
	public void signInResultConnectsFitOrFallsBackToThePhoneSensor() throws Exception
	{
		startSteps();
		Globals.gfit.authInProgress = true;
		activity.onActivityResult(737, Activity.RESULT_OK, null);
		assertFalse(Globals.gfit.authInProgress);
		// An OK result clears the in-progress flag and starts a connection, which completes only
		// after the main looper runs.
		assertTrue(Globals.gfit.mApiClient.isConnecting());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Globals.gfit.mApiClient.isConnected());

		Globals.g_dataSourceId = "raw:com.google.step_count.delta:gone";
		// A cancelled result empties both the global source id and the stored preference.
		activity.onActivityResult(737, Activity.RESULT_CANCELED, null);
		assertEquals("", Globals.g_dataSourceId);
		assertEquals("", activity.getSharedPreferences("BITE4BITE", 0).getString("dataSource", null));
	}
}
