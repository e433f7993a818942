/*
 * Checks MainActivity's heart-rate tool through what it loads into the web view. On a phone with
 * only a camera, a torch-lit preview of a red finger whose green swings at 1.25 Hz must give a
 * rate near 75 a minute. On a phone with heart-rate and heartbeat sensors, their readings go to
 * the page instead and no camera is used. Each test drives taps, permission grants, preview frames
 * or sensor events, then checks the javascript: calls kept in LoadLog, the camera and the wake
 * lock.
 */
package com.evlebex.bite4bite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

public class HeartRateTest extends Harness
{
	/**
	 * Sets a static field of MainActivity by reflection and returns its old value. Reading a field
	 * alone therefore takes a second call that puts the old value back. field.get(null) needs the
	 * field to be static.
	 */
	private static Object field(String name, Object value) throws Exception
	{
		Field field = MainActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	@After
	public void forgetSensors() throws Exception
	{
		// These statics outlive each activity, so they are cleared after every test.
		field("mHeartRate", null);
		field("mHeartBeat", null);
	}

	/** A 640x480 NV21 frame of one colour. */
	private static byte[] frame(double r, double g, double b)
	{
		// The frame holds 640*480 bytes of Y, then 640*480/2 bytes of V and U pairs, 460800 bytes
		// in all.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		// These are the inverse of decodeYUV420SPtoRGBSum's formulas, with V at even and U at odd
		// offsets as it reads them. For example, frame(230, 40, 10) gives Y 96, V 214 and U 87,
		// which decode back to about 230, 39 and 10. Values above 127 wrap in the byte cast, and
		// the decoder's & 0xff restores them.
		Arrays.fill(nv21, 0, 640 * 480, (byte) Math.round(0.257 * r + 0.504 * g + 0.098 * b + 16));
		for (int i = 640 * 480; i < nv21.length; i += 2)
		{
			nv21[i] = (byte) Math.round(0.439 * r - 0.368 * g - 0.071 * b + 128);
			nv21[i + 1] = (byte) Math.round(-0.148 * r - 0.291 * g + 0.439 * b + 128);
		}
		return nv21;
	}

	private static boolean rate()
	{
		for (String load : LoadLog.loads)
		{
			// A finger leaving sends setHeartRate(0), so only a nonzero rate counts as measured.
			if (load.startsWith("javascript:setHeartRate(") && !load.equals("javascript:setHeartRate(0);"))
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void theCameraSeesAFingerAndItsPulse() throws Exception
	{
		// There is one camera and no heart sensors, so the camera path is taken.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		open();
		loadPage();
		View heart = activity.findViewById(R.id.tool_heartrate);
		heart.performClick();
		// The page hears these calls, and the button shows as selected, before the camera
		// permission is granted.
		assertTrue(LoadLog.loads.contains("javascript:heartRateSensor(false);"));
		assertTrue(LoadLog.loads.contains("javascript:startHeartRate(true);"));
		assertEquals(R.drawable.gps_selected, shadowOf(heart.getBackground()).getCreatedFromResId());
		grant(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA_HEARTRATE, Manifest.permission.CAMERA);
		waitFor(() -> activity.mCamInUse);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// This reads the static camera by taking it out and putting it straight back.
		Camera camera = (Camera) field("camera", null);
		field("camera", camera);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

		// A black frame comes first, so the finger is seen to go up before it comes down.
		shadowOf(camera).invokePreviewCallback(frame(0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// a finger, its redness pulsing at 1.25 Hz, some 30 frames a second (the detector keeps real time)
		long start = System.currentTimeMillis();
		// The green swings 1.25 times a second, which is 75 beats a minute. The loop ends at the
		// first nonzero rate or after 8 seconds of wall time.
		while (System.currentTimeMillis() - start < 8000 && !rate())
		{
			double seconds = (System.currentTimeMillis() - start) / 1000.0;
			shadowOf(camera).invokePreviewCallback(frame(230, 40 + 20 * Math.sin(2 * Math.PI * 1.25 * seconds), 10));
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		int up = LoadLog.loads.indexOf("javascript:heartRateFingerUp();");
		int down = LoadLog.loads.indexOf("javascript:heartRateFingerDown();");
		// Because indexOf finds the first occurrence, up > 0 also requires some load before the
		// first finger-up.
		assertTrue(up > 0 && down > up && LoadLog.loads.contains("javascript:heartRateBeat(1);"));
		String shown = LoadLog.loads.get(LoadLog.loads.size() - 1);
		// This drops every non-digit, so "javascript:setHeartRate(75);" gives 75. The 65 to 85
		// window allows for uneven frame timing.
		int bpm = Integer.parseInt(shown.replaceAll("\\D", ""));
		assertTrue(shown, bpm >= 65 && bpm <= 85);

		LoadLog.loads.clear();
		shadowOf(camera).invokePreviewCallback(frame(0, 0, 0));
		// The looper is not idled here, so both calls must come straight from the preview
		// callback.
		assertEquals(Arrays.asList("javascript:heartRateFingerUp();", "javascript:setHeartRate(0);"), LoadLog.loads);
		heart.performClick();
		assertTrue(LoadLog.loads.contains("javascript:endHeartRate();"));
		assertNull(heart.getBackground());
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// a camera thread that runs only after the measurement was turned off opens nothing
		activity.new CamThread().run();
		// The camera thread ran on the test thread after the second click. Swapping camera back in
		// returns the current value, which must still be the released camera.
		assertEquals(camera, field("camera", camera));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aPhoneWithHeartSensorsReadsThemInsteadOfTheCamera() throws Exception
	{
		Sensor rate = addSensor(Sensor.TYPE_HEART_RATE);
		Sensor beat = addSensor(Sensor.TYPE_HEART_BEAT);
		open();
		loadPage();
		activity.findViewById(R.id.tool_heartrate).performClick();
		grant(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA_HEARTRATE, Manifest.permission.CAMERA);
		// With both sensors present, granting the camera starts no camera thread.
		assertNull(MainActivity.mCamThread);
		assertTrue(LoadLog.loads.contains("javascript:heartRateSensor(true);"));
		assertTrue(LoadLog.loads.contains("javascript:startHeartRate(false);"));

		sense(rate, 72);
		// The sensor's float 72 reaches the page as the integer 72.
		assertEquals("javascript:setHeartRate(72);", shadowOf(activity.getWView()).getLastLoadedUrl());
		sense(beat, 1);
		assertEquals("javascript:heartRateBeat(1);", shadowOf(activity.getWView()).getLastLoadedUrl());

		// Back ends the measurement and unregisters the activity from the sensors.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:endHeartRate();", shadowOf(activity.getWView()).getLastLoadedUrl());
		assertFalse(shadowOf(sensors()).hasListener(activity));
	}
}
