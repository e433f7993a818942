/*
 * Counts steps from the hardware step sensors, or leaves counting to Globals.gfit when a data
 * source id is set. Steps are batched in memory and written to the stepchunk table, which
 * RequestsService uploads. onSensorChanged passes step counts to onStep, which adds them to
 * g_chunkSteps. When the current 3-minute window has passed, onStep calls flushSteps, which merges
 * the count into the newest pending row or inserts a new one, refreshes the notification and wakes
 * a sleeping uploader. Pending rows have processed = 0 and sticky = 0, and uploadStepChunks marks
 * each one processed while posting it and deletes it on success. A single sticky row adds to
 * today's total without being uploaded. The service keeps a foreground notification and schedules
 * its own restart when its task is removed or it is destroyed.
 */
package com.evlebex.bite4bite;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

public class StepService extends Service implements SensorEventListener
{
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Start of the current flush window. It begins at 0, so the first onStep flushes. Each flush
	 * advances it by exactly INTERVAL_MILLIS, so after a gap it trails the clock and every onStep
	 * flushes until it catches up.
	 */
	private static long lastChunkTime;
	private static final long INTERVAL_MILLIS = 3 * 60 * 1000; // 180 seconds
	/**
	 * Steps counted since the last flush and not yet in the database.
	 */
	private static int g_chunkSteps;

	private static final long INTERVAL = 2;

	@Override
	public IBinder onBind(Intent intent)
	{
		return this.mBinder;
	}

	/**
	 * Builds the ongoing notification from Globals.g_lastNotifyMsg. From O on it binds the
	 * notification to the service through startForeground with id 3, adding data-sync and
	 * connected-device types from Q. Before O it is posted through NotificationManager. It uses
	 * Globals.stepService, which init sets. Until services have started it shows nothing and
	 * returns null.
	 */
	public static Notification showNotification()
	{
		if (Globals.servicesStarted)
		{
			NotificationManager notificationManager = (NotificationManager) Globals.context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = Globals.createNotify(Globals.g_lastNotifyMsg);
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					Globals.stepService.startForeground(3, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
				}
				else
				{
					Globals.stepService.startForeground(3, notification);
				}

			}
			else
			{
				notificationManager.notify("Fit-Stepper", 3, notification);
			}

			return notification;
		}

		return null;
	}

	public class LocalBinder extends Binder
	{
		public StepService getService()
		{
			return StepService.this;
		}
	}

	/**
	 * Runs from both onCreate and onStartCommand, so every start command registers the screen
	 * receiver and sensor listeners again. It publishes this instance and the application context
	 * globally before they are used, and shows today's count at once.
	 */
	private void init()
	{
		Globals.servicesStarted = true;
		Globals.stepService = this;
		Globals.initObjects(getApplicationContext());

		StepService.writeStatsOffline(StepService.getCurrentSteps(false));

		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		Globals.context.registerReceiver(mScreenOffReceiver, filter);

		initStepCounter();
	}

	@Override
	public void onCreate()
	{
		init();
		Log.i("b4bstep", "oncreate");
	}

	/**
	 * With no Globals.g_dataSourceId, gfit is stopped and both sensors are used: the detector
	 * unbatched and the counter batched up to 5 s. Otherwise the sensor listeners are dropped and
	 * gfit reads from its data source.
	 */
	public void initStepCounter()
	{
		if (Globals.g_dataSourceId.equals(""))
		{
			Globals.gfit.stop();

			mSteps = 0;
			registerEventListener(BATCH_LATENCY_0, Sensor.TYPE_STEP_DETECTOR);
			registerEventListener(BATCH_LATENCY_5s, Sensor.TYPE_STEP_COUNTER);
		}
		else
		{
			final SensorManager sensorManager = (SensorManager) Globals.context.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(this);
			Globals.gfit.setDataSource();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		init();

		// keep running until explicitly stopped
		return START_STICKY;
	}

	/**
	 * Buffered steps are flushed first so they are not lost with the process. A one-shot alarm on
	 * elapsed time then starts this service again.
	 */
	private void attemptRestart()
	{
		StepService.flushSteps();

		Intent broadcastIntent = new Intent(getApplicationContext(), this.getClass());
		broadcastIntent.setPackage(getPackageName());
		PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, broadcastIntent, PendingIntent.FLAG_ONE_SHOT);

		//Restart the service in 1 second
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePI);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		attemptRestart();
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy()
	{
		((SensorManager) Globals.context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		Globals.context.unregisterReceiver(mScreenOffReceiver);
		attemptRestart();
	}

	/**
	 * Example: with lastChunkTime 1,000,000 and a step at 1,200,000 ms, chunkTime is 1,180,000, so
	 * the steps flush and the window moves to 1,180,000.
	 */
	static synchronized void onStep(int numSteps)
	{
		StepService.g_chunkSteps += numSteps;
		long curmstime = System.currentTimeMillis();

		long chunkTime = lastChunkTime + INTERVAL_MILLIS;

		if (curmstime > chunkTime)
		{
			StepService.flushSteps();
			lastChunkTime = chunkTime;
		}
	}

	static void flushSteps()
	{
		// With nothing buffered, the only effect is waking an uploader that is in its long sleep.
		if (StepService.g_chunkSteps == 0)
		{
			if (Globals.reqserv.isRunning && Globals.reqserv.mainSleep)
			{
				Globals.reqserv.mythread.interrupt();
			}

			return;
		}

		// The count is taken and zeroed before the database lock is taken, so steps arriving
		// meanwhile start a new batch.
		long stps = StepService.g_chunkSteps;
		StepService.g_chunkSteps = 0;

		synchronized (StepService.step_db_lock)
		{
			final SQLiteDatabase db = Globals.mDbHelper.getWritableDatabase();
			// Only the newest row that is neither processed nor sticky may absorb new steps, so a
			// row being uploaded is never changed.
			final Cursor mCursor = db.rawQuery("SELECT _id, numsteps, timestamp, processed FROM stepchunk where processed = 0 and sticky = 0 ORDER BY _id DESC LIMIT 1", null);
			if (mCursor == null)
			{
				String query = "insert into stepchunk (numsteps, timestamp, processed, sticky) values (" + stps + ", '" + new Date().getTime() + "', 0, 0)";
				db.execSQL(query);

				StepService.writeStatsOffline(StepService.getCurrentSteps(false));

				if (Globals.reqserv.isRunning && Globals.reqserv.mainSleep)
				{
					Globals.reqserv.mythread.interrupt();
				}

				return;
			}
			else if (mCursor.getCount() > 0)
			{
				mCursor.moveToLast();

				long chunkid = mCursor.getLong(0);
				long numsteps = mCursor.getLong(1);
				String strstart = mCursor.getString(2);
				Date tstamp = new Date(Long.parseLong(strstart));
				long dbprocessed = mCursor.getLong(3);

				Date now = new Date();
				long milliseconds = now.getTime() - tstamp.getTime();

				// The row's timestamp is not updated, so a row absorbs steps for 5 minutes from
				// its creation. Example: a row stamped 4 minutes ago gains the steps, while one
				// stamped 6 minutes ago is left and a new row stamped now is inserted.
				if (milliseconds <= 300000)
				{
					//combine steps from the 2 rows to save transmission later
					String query = "update stepchunk set numsteps = " + (stps + numsteps) + " where _id = " + chunkid;
					db.execSQL(query);
					mCursor.close();
					StepService.writeStatsOffline(StepService.getCurrentSteps(false));

					if (Globals.reqserv.isRunning && Globals.reqserv.mainSleep)
					{
						Globals.reqserv.mythread.interrupt();
					}
				}
				else
				{
					String query = "insert into stepchunk (numsteps, timestamp, processed, sticky) values (" + stps + ", '" + new Date().getTime() + "', 0, 0)";
					db.execSQL(query);
					mCursor.close();
					StepService.writeStatsOffline(StepService.getCurrentSteps(false));

					if (Globals.reqserv.isRunning && Globals.reqserv.mainSleep)
					{
						Globals.reqserv.mythread.interrupt();
					}
				}
			}
			else
			{
				String query = "insert into stepchunk (numsteps, timestamp, processed, sticky) values (" + stps + ", '" + new Date().getTime() + "', 0, 0)";
				db.execSQL(query);

				if (mCursor != null)
				{
					mCursor.close();
				}

				StepService.writeStatsOffline(StepService.getCurrentSteps(false));

				if (Globals.reqserv.isRunning && Globals.reqserv.mainSleep)
				{
					Globals.reqserv.mythread.interrupt();
				}
			}
		}
	}

	/**
	 * Chooses the text by priority: friend requests and/or messages, then an in-vehicle notice
	 * when activity filtering is on, then steps, calories and miles. With none of these the
	 * previous message stays, and the notification is re-shown either way.
	 */
	public static void setNotify(int numfrreq, int numunviewedmsgs, int steps, double cals, double mileage)
	{
		if (numfrreq > 0 && numunviewedmsgs > 0)
		{
			Globals.g_lastNotifyMsg = numfrreq + " friend request(s), " + numunviewedmsgs + " unviewed message(s)";
		}
		else if (numfrreq > 0)
		{
			Globals.g_lastNotifyMsg = numfrreq + " friend request(s)";
		}
		else if (numunviewedmsgs > 0)
		{
			Globals.g_lastNotifyMsg = numunviewedmsgs + " unviewed message(s)";
		}
		else if (Globals.filterActivites && Globals.inCar)
		{
			Globals.g_lastNotifyMsg = "Steps: " + Globals.formatNumber(steps) + " | In Vehicle detected...";
		}
		else if (steps > 0)
		{
			Globals.g_lastNotifyMsg = "Steps: " + Globals.formatNumber(steps) + "  |  Calories: " + Globals.formatNumber((int) cals) + "  |  Miles: " + Globals.formatNumber(mileage);
		}

		StepService.showNotification();
	}

	/**
	 * The wording depends on the count: 0 gives a waiting message, 1 the singular, and e.g. 1234
	 * gives "You have taken " plus the formatted number plus " steps today...".
	 */
	public static void writeStatsOffline(final int steps)
	{
		if (steps == 0)
		{
			Globals.g_lastNotifyMsg = "Counting your steps...";
		}
		else if (steps == 1)
		{
			Globals.g_lastNotifyMsg = "You have taken " + Globals.formatNumber(steps) + " step today...";
		}
		else
		{
			Globals.g_lastNotifyMsg = "You have taken " + Globals.formatNumber(steps) + " steps today...";
		}

		StepService.showNotification();

	}

	/**
	 * Replaces the single sticky row with one holding the given count, stamped now. processed = 1
	 * keeps it out of pending counts, and sticky = 1 keeps it out of uploads, merges and resets.
	 * getCurrentSteps(false) still adds it to today's total.
	 */
	public static void insertTodaysSteps(final int steps)
	{
		synchronized (StepService.step_db_lock)
		{
			final SQLiteDatabase db = Globals.mDbHelper.getWritableDatabase();
			final Date now = new Date();
			db.execSQL("delete from stepchunk where sticky = 1");
			final String query = "insert into stepchunk (numsteps, timestamp, processed, sticky) values (" + steps + ", '" + now.getTime() + "', 1, 1)";
			db.execSQL(query);
		}
	}

	/**
	 * Posts pending rows one at a time, oldest first, to PostStepTimeChunk.php. Each row is
	 * deleted when the reply is "true". The method returns false at the first rejected, failed or
	 * throwing post and true once none remain. The lock is held only around database work, not
	 * during posts.
	 */
	public static boolean uploadStepChunks()
	{
		final SQLiteDatabase db = Globals.mDbHelper.getWritableDatabase();

		int maxrows = 0;
		synchronized (StepService.step_db_lock)
		{
			Cursor mCursor = db.rawQuery("SELECT count(*) FROM stepchunk where processed = 0 and sticky = 0", null);
			if (mCursor == null)
			{
				return true;
			}
			else if (mCursor.getCount() <= 0)
			{
				mCursor.close();
				return true;
			}
			mCursor.moveToFirst();
			maxrows = mCursor.getInt(0);
			mCursor.close();
		}

		int successRequestCount = 1;

		// each uploaded row leaves the pending set, so the next one is always at offset 0
		for (int i = 0; i < maxrows; i = 0)
		{
			{
				// Example: with maxrows 3, the progress reads 25%, then 50%, then 75%. The rest is
				// left to setUploadComplete in RequestsService.
				final float percentSteps = (float) successRequestCount / (float) (maxrows + 1) * 100.0f;
				if (Globals.uploadProgress != null) Globals.uploadProgress.setPercentUploaded(percentSteps);
			}

			Cursor mCursor = null;
			synchronized (StepService.step_db_lock)
			{
				mCursor = db.rawQuery("SELECT _id, numsteps, timestamp, processed FROM stepchunk where processed = 0 and sticky = 0 ORDER BY _id ASC LIMIT " + i + ", 1", null);
				if (mCursor == null)
				{
					return true;
				}
				else if (mCursor.getCount() <= 0)
				{
					mCursor.close();
					return true;
				}
			}
			mCursor.moveToFirst();

			final long rowId = mCursor.getLong(0);
			final int numSteps = mCursor.getInt(1);
			String strstart = mCursor.getString(2);
			Date tstamp = new Date(Long.parseLong(strstart));

			mCursor.close();

			synchronized (StepService.step_db_lock)
			{
				String query = "update stepchunk set processed = 1 where _id = " + rowId;
				db.execSQL(query);
			}

			try
			{
				String url = "https://" + Globals.domain + "/service/PostStepTimeChunk.php?session_id=" + Globals.sessionId + "&access_code=" + Globals.accessCode;

				long tempStamp = tstamp.getTime() / 1000;

				JSONObject jobj = new JSONObject();

                // At least 1 step is sent, so a row holding 0 steps posts "1".
                jobj.put("steps", "" + Math.max(numSteps, 1));
                jobj.put("timestamp", "" + tempStamp);

				try
				{
					String result = Globals.post(url, jobj);
					boolean accepted = result.equals("true");

					if (accepted == true)
					{
						synchronized (StepService.step_db_lock)
						{
							final String query = "delete from stepchunk where _id = " + rowId;
							db.execSQL(query);
						}

						successRequestCount++;
						Globals.callJSFunc("onStepsUploaded");
					}
					else
					{
						return false;
					}

				}
				catch (IOException e)
				{
					return false;
				}
			}
			catch (Exception ex)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns every non-sticky row to pending, undoing processed marks left by failed or cut-short
	 * uploads.
	 */
	public static void resetProcessedNonFinishedSteps()
	{
		synchronized (StepService.step_db_lock)
		{
			final SQLiteDatabase db = Globals.mDbHelper.getWritableDatabase();
			db.execSQL("update stepchunk set processed = 0 where sticky = 0");
		}
	}

	/**
	 * Sums numsteps over rows stamped on today's local calendar date. With unprocessedOnly it
	 * skips processed rows, which excludes the sticky row and rows being posted. It returns 0 when
	 * there are no rows.
	 */
	public static int getCurrentSteps(final boolean unprocessedOnly)
	{
		synchronized (StepService.step_db_lock)
		{
			final Date now = new Date();

			final SQLiteDatabase db = Globals.mDbHelper.getReadableDatabase();
			final Cursor mCursor = db.rawQuery("SELECT _id, numsteps, timestamp, processed, sticky FROM stepchunk ORDER BY _id ASC", null);
			if (mCursor != null)
			{
				if (mCursor.getCount() <= 0)
				{
					mCursor.close();
					return 0;
				}

				mCursor.moveToFirst();

				Log.i("b4bstep", "sumstep begin");

				int rStepSum = 0;
				do
				{
					long rowId = mCursor.getLong(0);
					int numSteps = mCursor.getInt(1);
					String strstart = mCursor.getString(2);
					Date tstamp = new Date(Long.parseLong(strstart));

					int processed = mCursor.getInt(3);
					int sticky = mCursor.getInt(4);

					// only today's chunks count
					if (unprocessedOnly == false || processed == 0)
					{
						if (tstamp.getMonth() == now.getMonth() && tstamp.getYear() == now.getYear() && tstamp.getDate() == now.getDate())
						{
							Log.i("b4bstep", "sumstep: " + numSteps + " | " + strstart + " | processed: " + processed + " | sticky: " + sticky);
							rStepSum += numSteps;
						}
					}

				} while (mCursor.moveToNext());

				mCursor.close();

				return rStepSum;
			}

			return 0;
		}
	}

	/**
	 * Serializes stepchunk reads and writes between callers on different threads, such as
	 * RequestsService's worker and flushSteps.
	 */
	private static Object step_db_lock = new Object();
	private static final int BATCH_LATENCY_5s = 5000000; //microseconds
	private static final int BATCH_LATENCY_0 = 0;
	/**
	 * Step counter reading used as the baseline. 0 means unset, so the next counter event sets it.
	 */
	private int mCounterSteps = 0;
    /**
     * Steps already passed to onStep since the baseline. Both sensors add to it.
     */
    private int mSteps = 0;

    /**
     * Turning the screen on or off flushes at once and again 2.5 s later. The Handler posts to the
     * looper of the thread running onReceive.
     */
    public BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i("b4bstep", "screen");

			if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				StepService.flushSteps();

				//flush again shortly after to pick up trailing steps
				final Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						StepService.flushSteps();
					}
				};

				final Handler h = new Handler();
				h.postDelayed(r, 2500);
			}
		}
	};

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Each detector event counts as values.length steps.
		if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR)
		{
			Log.i("b4bstep","detector " + event.values.length);
			StepService.onStep(event.values.length);
            mSteps += event.values.length;
        }
		else if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER)
		{

			// The counter reports a running total. The first reading, or one below the baseline,
			// as after a counter reset on reboot, becomes the new baseline.
			if (mCounterSteps < 1 || (int) event.values[0]<mCounterSteps)
			{
				// initial value
				mCounterSteps = (int) event.values[0];
                mSteps = 0;
			}

			Log.i("b4bstep","counter: " + (event.values[0]));

			// Example: with baseline 1000 and mSteps 5, a reading of 1012 gives diff 12, so 7 new
			// steps go to onStep and mSteps becomes 12. Steps from the detector also raise mSteps,
			// so the counter reports only steps the detector missed.
			int diff = (int) event.values[0] - mCounterSteps;

			if (diff>mSteps)
			{
				//count only the steps not yet recorded
				diff-=mSteps;

				Log.i("b4bstep","diff = " + diff);
				onStep(diff);
				mSteps+=diff;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/**
	 * Listens to the default sensor of the given type, with a maximum batch latency from O on. If
	 * that fails and batching was asked for, it retries without batching. Resetting mCounterSteps
	 * makes the next counter event set a fresh baseline.
	 */
	private boolean registerEventListener(final int batchLatency, final int type)
	{
		boolean registered;

		if (type == Sensor.TYPE_STEP_COUNTER) mCounterSteps = 0;

		final SensorManager sensorManager = (SensorManager) Globals.context.getSystemService(Context.SENSOR_SERVICE);
		final Sensor sensor = sensorManager.getDefaultSensor(type);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			registered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, batchLatency);
		}
		else
		{
			registered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}

		if (!registered)
		{
			if (batchLatency > 0)
			{
				// retry without batching
				registered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}

		return registered;
	}
}
