package com.evlebex.bite4bite;

import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;

import java.util.LinkedHashMap;

/**
 * Google Fit as a step source: lists the step-count sources and feeds the steps of the one in
 * Globals.g_dataSourceId to StepService. The client connects only once a Fit source is needed; a
 * sign-in it asks for comes back to MainActivity.onActivityResult as request 737.
 */
public class GFit implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Set while a sign-in is on screen, so further connection failures start no second one;
	 * cleared here only if the sign-in cannot be launched.
	 */
	public boolean authInProgress = false;
	public GoogleApiClient mApiClient;
	private OnDataPointListener mListener;

	public GFit(Context context)
	{
		mApiClient = new GoogleApiClient.Builder(context)
				.addApi(Fitness.SENSORS_API)
				.addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.read"))
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
	}

	private PendingResult<DataSourcesResult> findStepSources()
	{
		// Connects on every lookup; connect() on a client already connected or connecting does
		// nothing.
		mApiClient.connect();
		return Fitness.SensorsApi.findDataSources(mApiClient,
				new DataSourcesRequest.Builder().setDataTypes(DataType.TYPE_STEP_COUNT_DELTA).build());
	}

	/**
	 * Hands the step-count sources, id to label, to the callback on the UI thread.
	 */
	public void getDataSources(final Globals.getDataSources callback)
	{
		findStepSources().setResultCallback(new ResultCallback<DataSourcesResult>()
		{
			public void onResult(DataSourcesResult result)
			{
				LinkedHashMap<String, String> sources = new LinkedHashMap<>();
				for (DataSource source : result.getDataSources())
				{
					// Keyed by stream id, the value kept in g_dataSourceId; a repeated id keeps
					// its last name.
					sources.put(source.getStreamIdentifier(), source.getStreamName());
				}
				callback.onDataSources(sources);
			}
		});
	}

	/**
	 * Listens to the source in Globals.g_dataSourceId, if it is still the chosen one when the
	 * sources arrive; its data points count as steps.
	 */
	public void setDataSource()
	{
		// Drops the current listener first: the match below adds one only while mListener is null.
		stop();
		findStepSources().setResultCallback(new ResultCallback<DataSourcesResult>()
		{
			public void onResult(DataSourcesResult result)
			{
				for (DataSource source : result.getDataSources())
				{
					// Only the first matching source gets a listener, and a second overlapping
					// setDataSource adds none once the first has set one.
					if (mListener == null && source.getStreamIdentifier().equals(Globals.g_dataSourceId))
					{
						mListener = new OnDataPointListener()
						{
							public void onDataPoint(DataPoint dataPoint)
							{
								// Each data point is the steps since the last one.
								StepService.onStep(dataPoint.getValue(Field.FIELD_STEPS).asInt());
							}
						};
						Fitness.SensorsApi.add(mApiClient, new SensorRequest.Builder().setDataSource(source).build(), mListener);
					}
				}
			}
		});
	}

	public void stop()
	{
		if (mListener != null)
		{
			Fitness.SensorsApi.remove(mApiClient, mListener);
			mListener = null;
		}
	}

	/**
	 * The user refused the Fit sign-in: back to the phone's own step sensor.
	 */
	public void authCanceled()
	{
		Globals.g_dataSourceId = "";
		// commit writes before returning, so the phone sensor stays chosen after a restart.
		Globals.context.getSharedPreferences("BITE4BITE", Context.MODE_PRIVATE).edit().putString("dataSource", "").commit();
		if (Globals.stepService != null)
		{
			Globals.stepService.initStepCounter();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// After a sign-in the chosen source is listened to again.
		if (!Globals.g_dataSourceId.equals(""))
		{
			setDataSource();
		}
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		// A resolution needs an activity to show its screen; without one the failure is left
		// alone.
		if (!authInProgress && result.hasResolution() && Globals.activity != null)
		{
			try
			{
				authInProgress = true;
				result.startResolutionForResult(Globals.activity, 737);
			}
			catch (IntentSender.SendIntentException e)
			{
				authInProgress = false;
			}
		}
	}
}
