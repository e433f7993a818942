package com.evlebex.bite4bite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.LinkedHashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * State and helpers shared by the activity, the step service and the upload thread.
 */
public class Globals
{
	/**
	 * The site's host[:port]; every page and service is https://domain/... By default it is the
	 * server stand-in of stubs/ on this machine.
	 */
	public static String domain = "localhost:8443";

	public static Context context;
	public static Context appContext;
	public static MainActivity activity;
	public static String prevurl = null;
	public static boolean loadError = false;
	public static String sessionId = "";
	public static String accessCode = "";
	public static String gcmToken = "";
	/** "" is the phone's own step sensor, anything else a Google Fit source id. */
	public static String g_dataSourceId = "";
	public static String g_lastNotifyMsg = "";
	public static boolean servicesStarted = false;
	public static boolean trackingLocation = false;
	public static boolean detectingHeartRate = false;
	public static boolean filterActivites = false;
	public static boolean inCar = false;
	public static boolean reqPreciseLocation = true;
	public static StepService stepService;
	public static RequestsService reqserv;
	public static GFit gfit;
	public static DbHelper mDbHelper;
	public static UploadProgress uploadProgress;
	public static final Object syncUpload = new Object();
	public static final Object reqservsync = new Object();

	/**
	 * The row of the hike being tracked; read only while trackingLocation is true. insert returns
	 * -1 on failure, and points would then carry -1.
	 */
	private static long hikeId;
	private static LocationListener locationListener;

	public interface getDataSources
	{
		void onDataSources(LinkedHashMap<String, String> sources);
	}

	/**
	 * Runs once: opens the database, loads the step source, creates GFit and starts the upload
	 * thread.
	 */
	public static synchronized void initObjects(Context ctx)
	{
		// reqserv marks a finished run; synchronized so two callers cannot both build the objects.
		// A later ctx is ignored.
		if (reqserv != null)
		{
			return;
		}
		context = ctx;
		mDbHelper = new DbHelper(ctx);
		// Missing preference gives "", the phone's own sensor.
		g_dataSourceId = ctx.getSharedPreferences("BITE4BITE", Context.MODE_PRIVATE).getString("dataSource", "");
		gfit = new GFit(ctx);
		reqserv = new RequestsService();
		// Its start-up is run here by calling onCreate, then onStart.
		reqserv.onCreate();
		reqserv.onStart();
	}

	/**
	 * Calls a function of the loaded page: a bare name ("onRefreshClicked") or a call
	 * ("heartRateSensor(true)").
	 */
	public static void callJSFunc(String func)
	{
		// With no activity on screen the call is dropped.
		if (activity != null)
		{
			activity.getWView().callFunc(func);
		}
	}

	/**
	 * Posts the JSON body and returns the response body.
	 */
	public static String post(String url, JSONObject body) throws IOException
	{
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		try
		{
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			// An HTTP error status makes getInputStream throw, so it reaches the caller as an
			// IOException.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read gives -1 at the end of the body; 0 can't come from a non-empty buffer.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				response.write(buffer, 0, n);
			}
			return response.toString("UTF-8");
		}
		finally
		{
			// Runs on failure too, so no connection is left open.
			connection.disconnect();
		}
	}

	/**
	 * The step service's ongoing notification; a tap opens the app.
	 */
	public static Notification createNotify(String msg)
	{
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel that exists changes nothing, so this is safe on every call; low
			// importance means no sound.
			manager.createNotificationChannel(new NotificationChannel("steps", "Steps", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, "steps");
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		// Android 12 and later refuse a PendingIntent without a mutability flag.
		PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
		return builder.setSmallIcon(R.drawable.tool_band)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(msg)
				.setContentIntent(open)
				.build();
	}

	/**
	 * Steps or miles with grouping: 1234 gives "1,234", 2.5 gives "2.5".
	 */
	public static String formatNumber(double number)
	{
		// Follows the device locale, so German shows "1.234"; at most three decimals, so 2.3456
		// gives "2.346".
		return NumberFormat.getInstance().format(number);
	}

	/**
	 * An alert whose button opens this app's page in the system settings.
	 */
	public static void alertAndTakeToPrivileges(String title, String message)
	{
		// activity must be non-null and this must run on the UI thread.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("Open Settings", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.fromParts("package", activity.getPackageName(), null)));
					}
				})
				.show();
	}

	/**
	 * Starts GPS workout tracking, a hike whose location fixes are kept as it goes, or ends it
	 * and wakes the upload thread to send it.
	 */
	public static void trackClicked()
	{
		// Makes sure the database exists; does nothing after the first run.
		initObjects(context);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (!trackingLocation)
		{
			ContentValues hike = new ContentValues();
			// Milliseconds as text, as the schema keeps them.
			hike.put("start", "" + System.currentTimeMillis());
			hike.put("finished", 0);
			hikeId = mDbHelper.getWritableDatabase().insert("hike", null, hike);

			locationListener = new LocationListener()
			{
				public void onLocationChanged(Location location)
				{
					ContentValues point = new ContentValues();
					point.put("hikeid", hikeId);
					point.put("longitude", location.getLongitude());
					point.put("latitude", location.getLatitude());
					point.put("timestamp", "" + location.getTime());
					// A null puts SQL NULL, telling "not known" apart from 0.
					point.put("horizontalaccuracy", location.hasAccuracy() ? location.getAccuracy() : null);
					point.put("verticalaccuracy", location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : null);
					point.put("altitude", location.hasAltitude() ? location.getAltitude() : null);
					mDbHelper.getWritableDatabase().insert("hikelocation", null, point);
				}

				public void onStatusChanged(String provider, int status, Bundle extras)
				{
				}

				public void onProviderEnabled(String provider)
				{
				}

				public void onProviderDisabled(String provider)
				{
				}
			};
			// Without precise location only the network's fixes can be had.
			String provider = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			// Every fix at least a second apart, with no minimum distance; the calling thread must
			// have a Looper, here the main one.
			locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
			trackingLocation = true;
		}
		else
		{
			// Only the same listener object stops these updates, which is why it is kept in a
			// field.
			locationManager.removeUpdates(locationListener);
			ContentValues end = new ContentValues();
			end.put("end", "" + System.currentTimeMillis());
			end.put("finished", 1);
			// Closes the row opened at start; the end time and finished = 1 go in together.
			mDbHelper.getWritableDatabase().update("hike", end, "_id = ?", new String[]{"" + hikeId});
			trackingLocation = false;
			// wakes the sleeping upload thread
			StepService.flushSteps();
		}

		if (activity != null)
		{
			// The GPS button follows the new state.
			activity.enableGPS(trackingLocation);
		}
	}
}
