package com.evlebex.bite4bite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

/**
 * The start: opens the app under Robolectric as a user does, with the site's server stand-in on
 * this machine, grants the permission it asks for, starts the service it asks the system for, runs
 * the main looper for a few seconds and prints what the app did.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Start extends Harness
{
	@Test
	public void run() throws Exception
	{
		open();
		System.out.println("app: loaded " + shadowOf(activity.getWView()).getLastLoadedUrl());
		// The first permission the app asked for is granted under its request code.
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		System.out.println("app: asked for " + Arrays.toString(asked));

		grant(MainActivity.MY_PERMISSIONS_REQUEST_ACTIVITY_REC, asked[0]);
		StepService service = startRequestedService();
		// About 3 seconds: the looper's clock is advanced and the upload thread gets real time.
		for (int i = 0; i < 30; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		// The notification the service showed when it went to the foreground.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		System.out.println("app: notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
