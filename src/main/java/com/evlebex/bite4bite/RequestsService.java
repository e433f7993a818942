/*
 * Runs a background worker that repeatedly moves counted steps into the database, uploads pending
 * step chunks and finished hikes to the server, and registers a push token for the current
 * session. onCreate builds the worker thread, onStart starts it, and onDestroy clears isRunning
 * and interrupts it while holding Globals.syncUpload, so a step upload block in progress finishes
 * first. Each pass restores credentials if needed, fetches and sends the token, uploads steps and
 * hikes, reports progress, then sleeps. mainSleep, set under Globals.reqservsync, tells
 * StepService.flushSteps when the worker is in its long wait, so new steps can wake it with an
 * interrupt.
 */
package com.evlebex.bite4bite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

public class RequestsService
{
	private String TAG = "RequestsService";
	/**
	 * Loop condition for the worker. It is changed under this object's monitor in onStart and
	 * onDestroy, but read without that lock by the worker and by StepService.flushSteps.
	 */
	public boolean isRunning = false;
	public MyThread mythread;
	/**
	 * True only around the 15 s or 300 s wait. flushSteps interrupts the worker only while this is
	 * set, so freshly flushed steps cut the wait short.
	 */
	public boolean mainSleep = false;
	/**
	 * Session id for which the server last accepted the token. It starts empty, so the first pass
	 * with both a token and a session uploads it, and a later change of Globals.sessionId triggers
	 * a new upload.
	 */
	private String m_sessionId = "";

	/**
	 * Must run before onStart, because onStart starts the thread created here. A Thread can be
	 * started only once, so running again after onDestroy needs a fresh onCreate.
	 */
	public void onCreate()
	{
		Globals.initObjects(Globals.context);
		this.mythread = new MyThread();
	}

	/**
	 * Does nothing unless running. Taking Globals.syncUpload waits for the worker's step upload
	 * block to finish. The interrupt wakes any sleep, and since isRunning is already false the
	 * loop ends at its next check. Any exception here is ignored.
	 */
	public synchronized void onDestroy()
	{
		if (this.isRunning == true)
		{
			this.isRunning = false;

			try
			{
				synchronized (Globals.syncUpload)
				{
					this.mythread.interrupt();
					this.mythread.stop();
				}
			}
			catch (Exception ex)
			{

			}
		}
	}

	public synchronized void onStart()
	{
		// The guard keeps a second call from starting the same Thread again, which would throw
		// IllegalThreadStateException.
		if (this.isRunning == false)
		{
			this.isRunning = true;
			this.mythread.start();
		}
	}

	class MyThread extends Thread
	{
		@Override
		public void run()
		{
			if (Globals.accessCode.equals(""))
			{
				// no access code in memory: restore the session from preferences
				SharedPreferences prefs = Globals.context.getSharedPreferences("BITE4BITE", Context.MODE_PRIVATE);
				Globals.sessionId = prefs.getString("sessionId", "");
				Globals.accessCode = prefs.getString("accessCode", "");
			}

			// Before the loop, rows left marked processed by an interrupted upload go back to
			// pending, and the notification shows today's total.
			StepService.resetProcessedNonFinishedSteps();
			StepService.writeStatsOffline(StepService.getCurrentSteps(false));

			while (isRunning == true)
			{
				try
				{
					// The token is requested on every pass while it is empty. getGCMToken swallows
					// failures, so a failed request leaves it empty.
					if (Globals.gcmToken.equals(""))
					{
						getGCMToken();
					}

					if (!Globals.gcmToken.equals("") && !Globals.sessionId.equals(m_sessionId))
					{
						//have gcm token but havent sent it to server for this session id...
						uploadToken();
					}

					if (Globals.uploadProgress != null)
					{
						Globals.uploadProgress.setPercentUploaded(0f);
					}

					// Buffered in-memory steps reach the database before they are counted and
					// uploaded.
					StepService.flushSteps();

					boolean stepTimeChunkSuccess = true;

					synchronized (Globals.syncUpload)
					{
						// Counts today's pending steps. With some pending, the notification shows
						// today's full total. Otherwise, when the service exists, it is re-shown
						// with its last message.
						int curSteps = StepService.getCurrentSteps(true);

						if (curSteps > 0)
						{
							StepService.writeStatsOffline(StepService.getCurrentSteps(false));
						}
						else if (Globals.stepService != null)
						{
							StepService.showNotification();
						}

						stepTimeChunkSuccess = StepService.uploadStepChunks();
						// Rows whose post failed stay marked processed, so they are reset to
						// pending here and retried on the next pass.
						StepService.resetProcessedNonFinishedSteps();

						if (stepTimeChunkSuccess == false)
						{
							if (Globals.uploadProgress != null)
							{
								Globals.uploadProgress.setUploadFailure();
							}
						}
						else
						{
							if (Globals.uploadProgress != null)
							{
								Globals.uploadProgress.setUploadComplete();
							}
						}
					}

					// Hikes are uploaded whatever the step result, and their result is ignored.
					uploadHikes();

					synchronized (Globals.reqservsync)
					{
						int curSteps = StepService.getCurrentSteps(true);

						// If today still has pending steps after a successful upload, for example
						// ones flushed during it, the loop repeats after 1.2 s instead of waiting.
						// An interrupt arriving after mainSleep is set but before the sleep still
						// ends the sleep, because sleep throws at once when the interrupt flag is
						// set.
						if (curSteps <= 0 || stepTimeChunkSuccess == false)
						{
							mainSleep = true;
						}
						else
						{
							Thread.sleep(1200);
							continue;
						}
					}

					//without a gcm token, try again sooner
					if (Globals.gcmToken.equals(""))
					{
						Thread.sleep(15000); //sleep for 15 seconds
					}
					else
					{
						Thread.sleep(300000); //sleep for 300 seconds
					}

					synchronized (Globals.reqservsync)
					{
						// Cleared after the wait, so flushes during the rest of the pass do not
						// interrupt it.
						mainSleep = false;
					}

					Thread.sleep(300);
				}
				catch (InterruptedException e)
				{
					// Reached on an interrupt from flushSteps or onDestroy. While still running, a
					// 2.5 s pause lets more steps gather before the next pass, and an interrupt
					// during that pause is ignored.
					mainSleep = false;

					if (isRunning == true)
					{
						try
						{
							Thread.sleep(2500);
						}
						catch (InterruptedException ex)
						{

						}
					}
				}
			}
		}
	}

	/**
	 * Posts each finished hike with its location points to PostWorkout.php, oldest first. A hike
	 * is deleted along with its points when the reply is "true". A hike with no points is deleted
	 * without being sent. The method returns false at the first rejected, failed or throwing post,
	 * leaving that hike for the next call. It returns true once no finished hikes remain.
	 */
	public boolean uploadHikes()
	{
		SQLiteDatabase db = Globals.mDbHelper.getWritableDatabase();
		Cursor mCursor = db.rawQuery("SELECT count(*) FROM hike where finished = 1", null);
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
		// maxrows only decides whether the loop runs at all. The loop ends when the per-row query
		// finds no finished hike left.
		int maxrows = mCursor.getInt(0);
		mCursor.close();

		// each uploaded or erased hike leaves the set, so the next one is always at offset 0
		for (int i = 0; i < maxrows; i = 0)
		{

			mCursor = db.rawQuery("SELECT _id, start, end FROM hike where finished = 1 ORDER BY _id ASC LIMIT " + i + ", 1", null);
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

			long rowId = mCursor.getLong(0);
			String strstart = mCursor.getString(1);
			Date tstamp = new Date(Long.parseLong(strstart));
			String strend = mCursor.getString(2);
			Date tend = new Date(Long.parseLong(strend));

			mCursor.close();

			try
			{
				String url = "https://" + Globals.domain + "/service/PostWorkout.php?session_id=" + Globals.sessionId + "&access_code=" + Globals.accessCode;

				JSONObject jobj = new JSONObject();
				// Times are stored in milliseconds and sent as whole seconds, e.g. 123456789
				// becomes "123456".
				jobj.put("start", "" + tstamp.getTime() / 1000);
				jobj.put("end", "" + tend.getTime() / 1000);

				String query = "SELECT longitude, latitude, timestamp, horizontalaccuracy, verticalaccuracy, altitude from hikelocation where hikeid = " + rowId;
				mCursor = db.rawQuery(query, null);
				if (mCursor == null) // no location data, erase the hike
				{
					query = "delete from hikelocation where hikeid = " + rowId;
					db.execSQL(query);

					query = "delete from hike where _id = " + rowId;
					db.execSQL(query);
				}
				else if (mCursor.getCount() > 0)
				{
					mCursor.moveToFirst();
					// Points are joined as "lon,lat,seconds,hacc,vacc,alt" and separated by "|". A
					// missing accuracy or altitude is sent as the literal text null, e.g.
					// "1.5,2.5,60,null,null,3.0|1.6,2.5,65,4.0,null,3.1".
					String data = "";
					do
					{
						float longitude = mCursor.getFloat(0);
						float latitude = mCursor.getFloat(1);
						String tstampstr = mCursor.getString(2);
						String haccuracy = "null";
						String vaccuracy = "null";
						String altitude = "null";
						if (mCursor.isNull(3) == false)
						{
							haccuracy = "" + mCursor.getFloat(3);
						}
						if (mCursor.isNull(4) == false)
						{
							vaccuracy = "" + mCursor.getFloat(4);
						}
						if (mCursor.isNull(5) == false)
						{
							altitude = "" + mCursor.getFloat(5);
						}

						long seconds = Long.parseLong(tstampstr) / 1000;

						if (data.equals("") == false) data += "|";

						data += longitude + "," + latitude + "," + seconds + "," + haccuracy + "," + vaccuracy + "," + altitude;

					} while (mCursor.moveToNext());

					jobj.put("data", data);

					mCursor.close();

					boolean accepted = false;

					try
					{
						String result = Globals.post(url, jobj);

						accepted = result.equals("true");

						if (accepted == true)
						{
							query = "delete from hikelocation where hikeid = " + rowId;
							db.execSQL(query);

							query = "delete from hike where _id = " + rowId;
							db.execSQL(query);

							// Tells the web layer that a hike left the queue.
							Globals.callJSFunc("onHikeUploaded");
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
				else // no location data, erase the hike
				{
					query = "delete from hikelocation where hikeid = " + rowId;
					db.execSQL(query);

					query = "delete from hike where _id = " + rowId;
					db.execSQL(query);

					mCursor.close();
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
	 * Stores a GCM registration token from InstanceID in Globals.gcmToken. Any exception leaves
	 * the old value, and run retries on its next pass.
	 */
	public void getGCMToken()
	{
		InstanceID instanceID = InstanceID.getInstance(Globals.context);
		try
		{
			Globals.gcmToken = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Sends the token, typed GCM, for the current session. Only a "true" reply records the session
	 * in m_sessionId. Any other reply or an exception leaves it unchanged, so run tries again on
	 * its next pass.
	 */
	private void uploadToken()
	{
		try
		{
			final String postURL = "https://" + Globals.domain + "/service/SetSessionToken.php?session_id=" + Globals.sessionId + "&access_code=" + Globals.accessCode;
			final JSONObject jobj = new JSONObject();

			jobj.put("token", "" + Globals.gcmToken);
			jobj.put("type", "GCM");

			try
			{
				String result = Globals.post(postURL, jobj);
				if (result.equals("true"))
				{
					m_sessionId = Globals.sessionId;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception ex)
		{

		}
	}


}
