/*
 * Stores the received context globally and, while Globals.servicesStarted is false, starts
 * StepService, as a foreground service from Android O on, where plain background starts are
 * restricted. Setting the flag afterwards blocks repeat starts.
 */
package com.evlebex.bite4bite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class RestartReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Globals.context = context;

		Log.i("fitstepper", "restartreceiver called");

		if (!Globals.servicesStarted)
		{
			Log.i("fitstepper", "restartreceiver called - starting services");

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				context.startService(new Intent(context, StepService.class));
			}
			else
			{
				Log.i("FITSTEPPER", "START FOREGROUND");
				context.startForegroundService(new Intent(context, StepService.class));
			}

			Globals.servicesStarted = true;
		}
	}
}
