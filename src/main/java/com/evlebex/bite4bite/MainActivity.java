/*
 * Hosts the app's web view and a toolbar of image buttons, and bridges the page to native
 * features: choosing a step counter source, location tracking, taking or picking a photo and
 * uploading it over HTTPS, barcode scanning, and heart rate from device sensors or from the
 * camera. Each toolbar action checks its permission first. onRequestPermissionsResult matches the
 * request code and resumes the action that asked. Camera heart rate runs through CamThread, which
 * opens the camera with the torch on. The static previewCallback turns each frame into a mean hue,
 * passes it through GainFilter and PulseDetector, and reports beats and rates to the web view.
 * State is shared through static Globals and static fields, and a 2-second timer polls the page
 * session.
 */
package com.evlebex.bite4bite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.ImageButton;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import javax.net.ssl.HttpsURLConnection;

public class MainActivity extends AppCompatActivity implements SensorEventListener {

	/**
	 * Request codes for permission prompts. onRequestPermissionsResult switches on them to resume
	 * the matching action, so each value must stay distinct.
	 */
	static final int MY_PERMISSIONS_REQUEST_CAMERA_HEARTRATE = 1;
	static final int MY_PERMISSIONS_REQUEST_BODYSENSOR = 2;
	static final int MY_PERMISSIONS_REQUEST_LOCATION_ALL = 3;
	static final int MY_PERMISSIONS_REQUEST_LOCATION = 4;
	static final int MY_PERMISSIONS_REQUEST_LOCATION_PRECISE = 5;
	static final int MY_PERMISSIONS_REQUEST_STORAGE = 6;
	static final int MY_PERMISSIONS_REQUEST_CAMERA_SCANNER = 7;
	static final int MY_PERMISSIONS_REQUEST_CAMERA_PIC = 8;
	static final int MY_PERMISSIONS_REQUEST_ACTIVITY_REC = 9;
	/**
	 * Set in startHeartRateSensors. stopHeartRate unregisters this activity from it.
	 */
	public static SensorManager mSensorManager = null;
	/**
	 * Sensor lookups are cached in static fields, so they survive recreation of the activity. A
	 * null mHeartBeat makes the camera supply beats (startCameraForHeartRate, startHeartRate,
	 * previewCallback).
	 */
	private static Sensor mHeartRate = null;
	private static Sensor mHeartBeat = null;
	/**
	 * Request codes for startActivityForResult. onActivityResult dispatches on them.
	 */
	static final int REQUEST_SELECT_FILE = 100;
	static final int REQUEST_SELECT_PIC = 101;
	static final int REQUEST_TAKE_PIC = 102;
	/**
	 * Set true by CamThread once the preview has started and the wake lock is held.
	 */
	boolean mCamInUse = false;
	/**
	 * Absolute path of the temporary JPEG from createImageFile. It is read when the camera returns
	 * and is kept across recreation through the saved instance state.
	 */
	String mCurrentPhotoPath;
	long timerstartTime = 0;
	/**
	 * Built while the activity is being constructed on the main thread, so this Handler posts to
	 * the main looper. timerRunnable therefore runs on the UI thread, where the web view may be
	 * used.
	 */
	Handler timerHandler = new Handler();
	/**
	 * Runs every 2 seconds for the life of the activity, until onDestroy removes it. It first calls
	 * getSession, then reloads the page once when a load error has been flagged, clearing the flag
	 * so it does not reload again.
	 */
	Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			if (getWView() != null) {
				getWView().getSession();
			}
			if (Globals.loadError) {
				Globals.loadError = false;
				getWView().reload();
			}
			timerHandler.postDelayed(this, 2000);
		}
	};

	/**
	 * Looks the view up on each call instead of caching it. findViewById returns null if the
	 * current layout has no view with this id.
	 */
	public WView getWView() {
		return findViewById(R.id.wview);
	}

	/**
	 * Opens the system chooser for any openable content type. The result comes back through
	 * onActivityResult under WView.FILECHOOSER_RESULTCODE.
	 */
	public void showAttachmentDialog( final ValueCallback<Uri> callback ) {

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		startActivityForResult(Intent.createChooser(i, "Choose type of attachment"), WView.FILECHOOSER_RESULTCODE);
	}

	/**
	 * Shows a single-choice dialog of step count sources. Keys are data source ids and values are
	 * display names. The current Globals.g_dataSourceId is preselected. A choice is stored, made
	 * global, and the step counter is reinitialised.
	 */
	public void displaySources(LinkedHashMap<String, String> rawSources) {

		final ImageButton bandButton = findViewById(R.id.tool_band);

		final LinkedHashMap<String, String> sources = new LinkedHashMap<>();
		// The empty id stands for the phone's own step sensor. Because it is inserted first into a
		// LinkedHashMap, it stays at index 0. If rawSources also has an empty key, putAll replaces
		// the label but keeps that position.
		sources.put("", "Android Step Sensor");
		sources.putAll(rawSources);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select a step counter source:");

		// Finds the position of the current source in insertion order, with -1 meaning nothing is
		// checked. For example, with keys "", "a", "b" and a current id of "b", the loop stops at
		// x = 2, so selected = 2.
		int selected = -1;
		boolean found = false;
		int x = 0;
		for (String dataSourceId : sources.keySet()) {
			if (dataSourceId.equals(Globals.g_dataSourceId)) {
				found = true;
				break;
			}
			++x;
		}
		if (found) {
			selected = x;
		}

		x = 0;
		// Labels are filled in the same key order, so the dialog index which maps back to a key by
		// walking keySet again.
		final CharSequence[] list = new CharSequence[sources.size()];
		for (String item : sources.keySet()) {
			list[x++] = sources.get(item);
		}
		builder.setSingleChoiceItems(list, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Any choice clears the band button's highlight.
				bandButton.setBackgroundDrawable(null);

				// Walks to the key at position which. This relies on sources being unchanged since
				// the list was built, which holds because the map is local and final.
				int x = 0;
				for (String dataSourceId : sources.keySet()) {
					if (x == which) {
						SharedPreferences prefs = Globals.context.getSharedPreferences("BITE4BITE", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("dataSource", dataSourceId);
						// commit writes the preference synchronously before the global and the
						// step counter are updated.
						editor.commit();

						Globals.g_dataSourceId = dataSourceId;
						if (Globals.stepService != null) {
							Globals.stepService.initStepCounter();
						}

						break;
					}
					++x;
				}

				// Closes the dialog after a single selection.
				dialog.cancel();
			}
		});

		builder.show();

	}

	/**
	 * Adapter for the asynchronous source list: Globals.gfit delivers sources to onDataSources,
	 * which opens the dialog.
	 */
	private class GFitDataSources implements Globals.getDataSources {
		public void onDataSources(LinkedHashMap<String, String> sources) {
			displaySources(sources);
		}
	}

	/**
	 * While services run and gfit exists, the list comes from gfit. Otherwise the dialog shows
	 * only the phone step sensor entry.
	 */
	public void showSelectSource() {

		if (Globals.servicesStarted && Globals.gfit != null) {
			Globals.gfit.getDataSources(new GFitDataSources());
		} else {
			LinkedHashMap<String, String> sources = new LinkedHashMap<>();
			displaySources(sources);
		}
	}

	/**
	 * Shows the band button and wires its click. Without ACTIVITY_RECOGNITION, the click only
	 * requests it. The result handler starts services but does not open the source dialog, so the
	 * user taps again.
	 */
	private void addBandClickHandler() {

		ImageButton bandButton = findViewById(R.id.tool_band);
		bandButton.setVisibility(View.VISIBLE);

		SharedPreferences prefs = getApplicationContext().getSharedPreferences("BITE4BITE", Context.MODE_PRIVATE);
		String dataSource = prefs.getString("dataSource", "");

		bandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (ContextCompat.checkSelfPermission(Globals.activity, Manifest.permission.ACTIVITY_RECOGNITION)
						!= PackageManager.PERMISSION_GRANTED) {

					ActivityCompat.requestPermissions(Globals.activity,
							new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
							MY_PERMISSIONS_REQUEST_ACTIVITY_REC);

				} else {

					startServices();
					showSelectSource();
				}
			}
		});
	}

	/**
	 * A highlighted background on the GPS button shows that location tracking is on.
	 */
	public void enableGPS(boolean enabled) {

		ImageButton imgButton = findViewById(R.id.tool_gps);

		if (enabled) {
			imgButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.gps_selected));
		} else {
			imgButton.setBackgroundDrawable(null);
		}
	}

	/**
	 * When not tracking, a disclosure dialog comes first, and its button checks fine location
	 * before calling Globals.trackClicked. When already tracking, the click calls trackClicked
	 * directly.
	 */
	private void addGPSClickHandler() {

		ImageButton gpsButton = findViewById(R.id.tool_gps);
		gpsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!Globals.trackingLocation) {

					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Globals.activity);

					alertBuilder.setTitle("Fit-Stepper - Location Disclosure");
					alertBuilder.setMessage("Fit-Stepper will use your location to generate a map of your distance and speed during your workout.\n\n" +
							"After your workout is complete tap location icon to turn off and generate map.");
					alertBuilder.setPositiveButton("Start Location Tracking", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							if (!Globals.trackingLocation && ContextCompat.checkSelfPermission(Globals.activity, Manifest.permission.ACCESS_FINE_LOCATION)
									!= PackageManager.PERMISSION_GRANTED) {

								// Coarse and fine are requested together, in that order, so
								// grantResults[1] is the fine result. When
								// Globals.reqPreciseLocation is true, the LOCATION code is used
								// and its handler re-asks if fine is denied. Otherwise the PRECISE
								// code is used, which accepts coarse alone.
								ActivityCompat.requestPermissions(Globals.activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
										Globals.reqPreciseLocation ? MY_PERMISSIONS_REQUEST_LOCATION : MY_PERMISSIONS_REQUEST_LOCATION_PRECISE);

							} else {
								Globals.trackClicked();
							}
						}
					});
					alertBuilder.setCancelable(true);
					alertBuilder.show();

				} else {
					Globals.trackClicked();
				}
			}
		}
		);

		// The initial highlight mirrors the current tracking state, for example after the activity
		// is recreated while tracking continues.
		enableGPS(Globals.trackingLocation);
	}

	/**
	 * Created in CamThread.run and released in stopHeartRate.
	 */
	@SuppressLint("Wakelock")
	private PowerManager.WakeLock mWakeLock;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Looks up the heart rate and heart beat sensors once, tells the page whether a heart rate
	 * sensor exists, and registers this activity for each sensor found. stopHeartRate unregisters
	 * them.
	 */
	public void startHeartRateSensors() {

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (mSensorManager != null) {

			if (mHeartRate == null)
				mHeartRate = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
			if (mHeartRate == null) {
				Log.i("sensor", "NO HEARTRATE SENSOR");
				Globals.callJSFunc("heartRateSensor(false)");
			} else {
				Globals.callJSFunc("heartRateSensor(true)");
				mSensorManager.registerListener(this, mHeartRate, SensorManager.SENSOR_DELAY_NORMAL);
			}

			if (mHeartBeat == null)
				mHeartBeat = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_BEAT);
			if (mHeartBeat == null) {
				Log.i("sensor", "NO HEARTBEATE SENSOR");
			} else {
				mSensorManager.registerListener(this, mHeartBeat, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	/**
	 * Stops camera heart rate first, since both features use the camera. The scan result returns
	 * under IntentIntegrator.REQUEST_CODE.
	 */
	public void startScanner() {
		stopHeartRate();
		IntentIntegrator integrator = new IntentIntegrator(Globals.activity);
		integrator.initiateScan();
	}

	/**
	 * The camera is used only when no heart beat sensor was found.
	 */
	public void startCameraForHeartRate() {

		if (mHeartBeat == null) {
			try {
				// mCamThread is assigned before start, so run sees itself as the current thread
				// and proceeds.
				mCamThread = new CamThread();
				mCamThread.start();
			} catch (Exception e) {
				Log.i("fs", "failed to open camera");
			}
		}
	}

	/**
	 * Creates a unique file in the app's external pictures directory. createTempFile inserts
	 * random characters between the JPEG_timestamp_ prefix and the .jpg suffix. The path is
	 * recorded for onActivityResult.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	/**
	 * Opens the gallery picker, with the result handled under REQUEST_SELECT_PIC.
	 */
	private void choosePic() {
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		startActivityForResult(i, REQUEST_SELECT_PIC);
	}

	/**
	 * Does nothing unless heart rate detection is on. It clears the button and flag, tells the web
	 * view, releases the camera and wake lock under the same lock CamThread.run uses, then
	 * unregisters the sensors.
	 */
	private void stopHeartRate() {

		if (Globals.detectingHeartRate) {
			// Pressed toggling off heart rate
			ImageButton imgButton = findViewById(R.id.tool_heartrate);
			imgButton.setBackgroundDrawable(null);

			Globals.detectingHeartRate = false;
			getWView().endHeartRate();

			// The camera and wake lock are released together in one try. A failure on any earlier
			// step skips the steps after it. A camera thread that has not opened the camera yet
			// sees mCamThread cleared and opens nothing.
			synchronized (MainActivity.class) {
				mCamThread = null;
				try {
					camera.setPreviewCallback(null);
					camera.stopPreview();
					camera.release();
					mWakeLock.release();
				} catch (Exception e) {
				}
			}

			// Removes this activity (Globals.activity, set in onCreate) from every sensor it
			// listens to, both heart rate and heart beat.
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(Globals.activity);
			}
		}
	}

	/**
	 * Frees the camera from heart rate use, then asks a camera app to write the full-size photo
	 * into the new file through a content URI. If no camera app resolves or the file cannot be
	 * created, nothing is launched.
	 */
	private void takePic() {

		stopHeartRate();
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				// Error occurred while creating the File

			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// The authority string must match the FileProvider authority declared for the app,
				// or getUriForFile throws.
				Uri photoURI = FileProvider.getUriForFile(Globals.activity,
						"com.evlebex.bite4bite.fileprovider",
						photoFile);

				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(takePictureIntent, REQUEST_TAKE_PIC);
			}
		}
	}

	/**
	 * Choices are matched by their label text. Each path checks its permission, and a granted
	 * result continues in onRequestPermissionsResult with takePic or choosePic.
	 */
	private void picToolClicked() {
		final CharSequence[] options = {"Take Photo", "Choose from Gallery", "Cancel"};

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle("Add Photo!");
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (options[item].equals("Take Photo")) {

					if (ContextCompat.checkSelfPermission(Globals.activity, Manifest.permission.CAMERA)
							!= PackageManager.PERMISSION_GRANTED) {

						ActivityCompat.requestPermissions(Globals.activity,
								new String[]{Manifest.permission.CAMERA},
								MY_PERMISSIONS_REQUEST_CAMERA_PIC);

					} else {
						takePic();
					}

				} else if (options[item].equals("Choose from Gallery")) {

					if (ContextCompat.checkSelfPermission(Globals.activity, Manifest.permission.READ_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {

						ActivityCompat.requestPermissions(Globals.activity,
								new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
								MY_PERMISSIONS_REQUEST_STORAGE);

					} else {
						choosePic();
					}

				} else if (options[item].equals("Cancel")) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	private void addPicClickHandler() {

		ImageButton pictureButton = findViewById(R.id.tool_pic);
		pictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				picToolClicked();
			}
		});
	}

	private void addRefreshClickHandler() {

		ImageButton refreshButton = findViewById(R.id.tool_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pending steps are flushed only while a step service exists, before the page is
				// told to refresh.
				if (Globals.stepService != null) {
					StepService.flushSteps();
				}
				Globals.callJSFunc("onRefreshClicked");
			}
		});
	}

	private void addBarcodeClickHandler() {

		ImageButton barcodeButton = findViewById(R.id.tool_barcode);
		barcodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (ContextCompat.checkSelfPermission(Globals.activity, Manifest.permission.CAMERA)
						!= PackageManager.PERMISSION_GRANTED) {

					ActivityCompat.requestPermissions(Globals.activity,
							new String[]{Manifest.permission.CAMERA},
							MY_PERMISSIONS_REQUEST_CAMERA_SCANNER);

				} else {
					startScanner();
				}
			}
		});
	}

	/**
	 * Toggles heart rate. On start, sensors are registered before the camera permission check, and
	 * the highlight and flag are set right away whether or not the camera starts. The web view is
	 * told whether camera beats are expected.
	 */
	private void addHeartRateClickHandler() {

		ImageButton heartRateButton = findViewById(R.id.tool_heartrate);
		heartRateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!Globals.detectingHeartRate) {

					startHeartRateSensors();
					if (ContextCompat.checkSelfPermission(Globals.activity, Manifest.permission.CAMERA)
							!= PackageManager.PERMISSION_GRANTED) {

						ActivityCompat.requestPermissions(Globals.activity,
								new String[]{Manifest.permission.CAMERA},
								MY_PERMISSIONS_REQUEST_CAMERA_HEARTRATE);

					} else {
						startCameraForHeartRate();
					}

					v.setBackgroundDrawable(getResources().getDrawable(R.drawable.gps_selected));

					Globals.detectingHeartRate = true;
					getWView().startHeartRate(mHeartBeat == null);
				} else {

					stopHeartRate();
				}
			}
		});
	}

	/**
	 * Called from onCreate after setContentView, because every handler looks up its button in the
	 * layout.
	 */
	private void addClickHandlers() {

		addBandClickHandler();
		addGPSClickHandler();
		addPicClickHandler();
		addRefreshClickHandler();
		addBarcodeClickHandler();
		addHeartRateClickHandler();
	}

	/**
	 * Handles the results of the Google Fit authorization, the file chooser,
	 * the camera, the gallery picker and the barcode scanner.
	 *
	 * @param requestCode the request code originally supplied to startActivityForResult
	 * @param resultCode  the result code returned by the child activity
	 * @param data        an Intent carrying the result data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// authInProgress is cleared for any result. OK connects only when the client is neither
		// connected nor connecting, and cancel is passed to gfit.
		if (requestCode == 737) {

			Globals.gfit.authInProgress = false;
			if (resultCode == RESULT_OK) {
				// Make sure the app is not already connected or attempting to connect
				if (!Globals.gfit.mApiClient.isConnecting() && !Globals.gfit.mApiClient.isConnected()) {
					Globals.gfit.mApiClient.connect();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Globals.gfit.authCanceled();
			}

		} else if (requestCode == REQUEST_SELECT_FILE) {

			// No pending chooser callback means nothing to deliver. The callback is cleared after
			// use so a later result is not delivered twice.
			if (WView.mfilePathCallback == null) {
				return;
			}
			WView.mfilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
			WView.mfilePathCallback = null;

		} else if (requestCode == REQUEST_TAKE_PIC) {

			if (resultCode == RESULT_OK) {
				try {
					// mCurrentPhotoPath was set when the temporary file was created before
					// launching the camera, and is kept across recreation in onSaveInstanceState.
					File imgFile = new File(mCurrentPhotoPath);
					BitmapFactory.Options options = new BitmapFactory.Options();
					startUploadImage(BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options));
				} catch (Exception ex) {
					Log.i("b4bex", "" + ex.getMessage());
				}
			}
		} else if (requestCode == REQUEST_SELECT_PIC) {

			if (resultCode == RESULT_OK) {

				// The DATA column gives a file path for BitmapFactory. Without a readable path
				// (newer Android, other providers, no row) the picture is read through the resolver.
				Uri selectedImageUri = data.getData();
				String[] projection = {MediaStore.MediaColumns.DATA};
				Cursor cursor =
						getContentResolver().query(selectedImageUri, projection, null, null, null);
				String picturePath = null;
				if (cursor != null) {
					int columnIndex = cursor.getColumnIndex(projection[0]);
					if (cursor.moveToFirst() && columnIndex >= 0) {
						picturePath = cursor.getString(columnIndex);
					}
					cursor.close();
				}
				Bitmap picture = picturePath == null ? null : BitmapFactory.decodeFile(picturePath);
				if (picture == null) {
					try (InputStream in = getContentResolver().openInputStream(selectedImageUri)) {
						picture = BitmapFactory.decodeStream(in);
					} catch (Exception e) {
					}
				}
				startUploadImage(picture);
			}
		} else if (requestCode == IntentIntegrator.REQUEST_CODE) {

			// getContents is null when the scan was cancelled, so nothing is sent to the page.
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (result != null && result.getContents() != null) {
				getWView().barcodeScanned(result.getContents());
			}
		} else {
			// Any other request code goes to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Globals are set before the handlers are wired and the timer starts, since both reach the
		// activity through Globals.activity.
		Globals.context = getApplicationContext();
		Globals.appContext = getApplicationContext();
		Globals.activity = this;

		setContentView(R.layout.activity_main);
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("photoPath");
		}

		timerstartTime = System.currentTimeMillis();
		// A zero delay still posts to the queue, so the first run happens after onCreate returns.
		timerHandler.postDelayed(timerRunnable, 0);

		addClickHandlers();

		// Step services start only once ACTIVITY_RECOGNITION is granted, either here or in the
		// permission result handler.
		if (ContextCompat.checkSelfPermission(Globals.activity, Manifest.permission.ACTIVITY_RECOGNITION)
				!= PackageManager.PERMISSION_GRANTED) {

			ActivityCompat.requestPermissions(Globals.activity,
					new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
					MY_PERMISSIONS_REQUEST_ACTIVITY_REC);
		} else {
			startServices();
		}
	}

	/**
	 * Guarded by Globals.servicesStarted, so repeated calls start StepService only while that flag
	 * is false. From Android O on, the service must be started as a foreground service.
	 */
	private void startServices() {

		if (!Globals.servicesStarted) {

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				startService(new Intent(this, StepService.class));
			} else {
				startForegroundService(new Intent(this, StepService.class));
			}
			Globals.servicesStarted = true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {

		// Each case repeats the action that asked for the permission. A denial does nothing,
		// except for activity recognition, which shows an alert.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_ACTIVITY_REC: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startServices();
				} else {
					Globals.alertAndTakeToPrivileges("Permission Needed", "Activity permission is needed in order to track your steps.");
				}
				return;
			}

			case MY_PERMISSIONS_REQUEST_CAMERA_PIC: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takePic();
				}

				return;
			}
			case MY_PERMISSIONS_REQUEST_STORAGE: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					choosePic();
				}
				return;
			}
			case MY_PERMISSIONS_REQUEST_CAMERA_SCANNER: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startScanner();
				}
				return;
			}
			case MY_PERMISSIONS_REQUEST_CAMERA_HEARTRATE: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startCameraForHeartRate();
				}
				return;
			}
			case MY_PERMISSIONS_REQUEST_LOCATION: {

				// grantResults[1] is fine location. If it is denied, an explanation is shown, its
				// OK button requests again under the PRECISE code, and break skips tracking for
				// now.
				if (grantResults.length > 1 && grantResults[1] != PackageManager.PERMISSION_GRANTED) {

					final AlertDialog alertDialog = new AlertDialog.Builder(Globals.activity).create();
					alertDialog.setTitle("Precise Location Request");
					alertDialog.setMessage("Please allow precise location for accurate workout tracking.");
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									alertDialog.dismiss();
									ActivityCompat.requestPermissions(Globals.activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
											MY_PERMISSIONS_REQUEST_LOCATION_PRECISE);
								}
							});
					alertDialog.show();
					break;
				}

				if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					Globals.trackClicked();
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_LOCATION_PRECISE: {

				// Either grant is enough to start tracking. If fine was denied, reqPreciseLocation
				// is cleared so later GPS clicks use the PRECISE code. For example, results
				// {GRANTED, DENIED} clear the flag and tracking starts.
				if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {

					if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
						Globals.reqPreciseLocation = false;
					}
					Globals.trackClicked();
				}
				break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// The camera app may cause this activity to be destroyed, so the photo path is saved here
		// and restored in onCreate.
		outState.putString("photoPath", mCurrentPhotoPath);
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	/**
	 * Resumes the web view and its timers.
	 */
	@Override
	protected void onResume() {

		// WebView timers are resumed as well as the view, because pauseTimers in onPause stops
		// timers for every WebView in the process.
		getWView().resumeTimers();
		getWView().onResume();
		super.onResume();
	}

	/**
	 * Pauses the web view and its timers.
	 */
	@Override
	protected void onPause() {

		getWView().pauseTimers();
		getWView().onPause();
		super.onPause();
	}

	/**
	 * Called when activity entered Stopped state
	 */
	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * Called just before the activity is destroyed
	 */
	@Override
	protected void onDestroy() {

		// Stops the 2-second loop so it does not keep posting against a destroyed activity.
		timerHandler.removeCallbacks(timerRunnable);
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// Back first stops heart rate detection. Otherwise it goes back in web
					// history, except on pages whose URL ends with #Feed or #Login, where, as with
					// an empty history, the task moves to the background. For example,
					// ".../app#Feed" is sent to the background. Returning true consumes the key.
					if (Globals.detectingHeartRate) {

						stopHeartRate();

					} else if (getWView().canGoBack()) {

						String url = getWView().getUrl();
						if (url.endsWith("#Feed") || url.endsWith("#Login")) {
							moveTaskToBack(true);
						} else {
							getWView().goBack();
						}
					} else {
						moveTaskToBack(true);
					}

					return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Uploads a bitmap on a background thread as a JPEG POST body. The session id and access code
	 * go in the query string, and the image type is in the imgtype parameter.
	 */
	class MyUploadimageTask extends AsyncTask<Long, Long, Long> {

		private Bitmap _bmp;
		private int _type;

		public MyUploadimageTask(Bitmap bmp, int type) {
			_bmp = bmp;
			_type = type;
		}

		/**
		 * Decodes the whole stream as UTF-8 in 1024-char chunks until read returns -1. If an
		 * exception occurs, it returns whatever was read before it.
		 */
		String readStream(InputStream stream) {

			int maxReadSize = 1024;

			Reader r = null;
			char[] rawBuffer = new char[maxReadSize];
			StringBuilder buffer = new StringBuilder();

			try {
				r = new InputStreamReader(stream, "UTF-8");
				for (; ; ) {
					int readSize = r.read(rawBuffer, 0, rawBuffer.length);
					if (readSize < 0) {
						break;
					}
					buffer.append(rawBuffer, 0, readSize);
				}
				return buffer.toString();
			} catch (Exception e) {
			}

			return buffer.toString();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Long doInBackground(Long... params) {
			// Maps the type code to a label: 1 gives PROFILE, 2 gives HEADER, and any other value,
			// such as 0 from "None", gives ALBUM.
			String imgType = _type == 1 ? "PROFILE" : (_type == 2 ? "HEADER" : "ALBUM");
			String urlstr = "https://" + Globals.domain + "/service/UploadImage.php" +
					"?session_id=" + Globals.sessionId + "&access_code=" + Globals.accessCode + "&imgtype=" + imgType;
			// Safe to call from this background thread, because setPicUploading posts its work to
			// the UI thread.
			setPicUploading(true);
			HttpsURLConnection urlConnection = null;
			try {
				URL url = new URL(urlstr);
				urlConnection = (HttpsURLConnection) url.openConnection();

				urlConnection.setUseCaches(false);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				// Chunk length 0 selects the default chunk size, so the body is streamed rather
				// than buffered by the connection.
				urlConnection.setChunkedStreamingMode(0);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				// compress the bitmap to retrieve the raw bytes
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Compresses the whole image in memory at JPEG quality 90 before anything is sent.
				_bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
				byte[] byteArray = stream.toByteArray();
				urlConnection.setRequestProperty("Content-Length", Integer.toString(byteArray.length));

				OutputStream out = urlConnection.getOutputStream();
				out.write(byteArray);
				out.close();

				// Opening the response stream makes the connection finish the request and read the
				// status. An HTTP error status makes getInputStream throw, which is caught below.
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			} catch (Exception ex) {

			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			// The uploading highlight is cleared after every attempt, since exceptions inside the
			// try are caught.
			setPicUploading(false);
			return 0L;
		}

		protected void onPostExecute(Void result) {
		}
	}

	/**
	 * Asks how the image should be used. "None" uploads with type 0, "Profile Pic" with 1 and
	 * "Header Pic" with 2, and each runs in its own AsyncTask holding the bitmap.
	 */
	protected void startUploadImage(final Bitmap bmp) {

		final CharSequence[] options = {"None", "Profile Pic", "Header Pic", "Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle("Set pic as:");
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				if (options[item].equals("None"))
					new MyUploadimageTask(bmp, 0).execute();
				else if (options[item].equals("Profile Pic"))
					new MyUploadimageTask(bmp, 1).execute();
				else if (options[item].equals("Header Pic"))
					new MyUploadimageTask(bmp, 2).execute();
				else if (options[item].equals("Cancel")) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * Posts to the UI thread because the upload task calls this from doInBackground.
	 */
	public void setPicUploading(final boolean enabled) {

		runOnUiThread(new Runnable() {
			public void run() {

				ImageButton imgButton = findViewById(R.id.tool_pic);

				if (enabled) {
					imgButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.gps_selected));
				} else {
					imgButton.setBackgroundDrawable(null);
				}
			}
		});
	}

	/**
	 * fingerLeftSent limits finger events to one per transition between covered and uncovered.
	 * lastCameraPulse holds the last camera-derived bpm, or 0 when none has been reported.
	 */
	private static boolean fingerLeftSent = false;
	private static int lastCameraPulse = 0;

	public enum TYPE {GREEN, RED};

	public static TYPE getCurrent(){
		return currentType;
	}

	private static TYPE currentType = TYPE.GREEN;

	private static final int averageArraySize = 4;
	private static final int[] averageArray = new int[averageArraySize];
	private static final int beatsArraySize = 3;
	private static final int[] beatsArray = new int[beatsArraySize];
	private static int beatsIndex = 0;
	private static double beats = 0;
	private static long startTime = 0;

	/**
	 * The first covered frames only warm the filter, whose history starts at zero, before its
	 * output reaches the detector.
	 */
	private static final int MIN_FRAMES_FOR_FILTER_TO_SETTLE = 10;
	/**
	 * Parameters from averaging and filtering
	 */
	private static int validFrameCounter = 0;
	private static int averageIndex = 0;

	/**
	 * Replaced with a fresh instance whenever the finger is lifted and after each reported
	 * average, so periods from one run never mix with the next.
	 */
	private static PulseDetector pulseDetector = new PulseDetector();

	/**
	 * Keeps its input and output histories in static arrays. Nothing in GainFilter resets them, so
	 * the history carries over between measurements.
	 */
	public static class GainFilter {
		private static final double GAIN = 18.94427025;
		private static final int NZEROS = 10;
		private static final int NPOLES = 10;
		private static double[] xv = new double[NZEROS + 1];
		private static double[] yv = new double[NPOLES + 1];

		/*
		 * IIR filter applied to each hue sample.
		 */
		static float processValue(float input) {

			// Shifts the input history one step older, then stores the new hue scaled by 1/GAIN as
			// the newest entry.
			xv[0] = xv[1];
			xv[1] = xv[2];
			xv[2] = xv[3];
			xv[3] = xv[4];
			xv[4] = xv[5];
			xv[5] = xv[6];
			xv[6] = xv[7];
			xv[7] = xv[8];
			xv[8] = xv[9];
			xv[9] = xv[10];
			xv[10] = input / GAIN;
			yv[0] = yv[1];
			yv[1] = yv[2];
			yv[2] = yv[3];
			yv[3] = yv[4];
			yv[4] = yv[5];
			yv[5] = yv[6];
			yv[6] = yv[7];
			yv[7] = yv[8];
			yv[8] = yv[9];
			yv[9] = yv[10];
			// The new output combines fixed-weight differences of past inputs with weighted past
			// outputs. The newest output is returned.
			yv[10] = (xv[10] - xv[0]) + 5 * (xv[2] - xv[8]) + 10 * (xv[6] - xv[4])
					+ (-0.0000000000 * yv[0]) + (0.0357796363 * yv[1])
					+ (-0.1476158522 * yv[2]) + (0.3992561394 * yv[3])
					+ (-1.1743136181 * yv[4]) + (2.4692165842 * yv[5])
					+ (-3.3820859632 * yv[6]) + (3.9628972812 * yv[7])
					+ (-4.3832594900 * yv[8]) + (3.2101976096 * yv[9]);

			return (float) yv[NZEROS];
		}
	}

	/**
	 * Keeps adaptive thresholds from recent positive and negative samples. A beat is a rise to at
	 * least half the mean positive value after a dip below half the mean negative magnitude. The
	 * time between rises is stored as a period when it falls in range.
	 */
	static class PulseDetector {

		/**
		 * The bounds are in milliseconds and exclusive. A period between 100 and 1500 ms
		 * corresponds to roughly 40 to 600 beats per minute (60000/1500 and 60000/100).
		 */
		private final static long MIN_PERIOD = 100;
		private final static long MAX_PERIOD = 1500;
		static final int INVALID_PULSE_PERIOD = -1;
		private final static int MAX_PERIODS_TO_STORE = 20;
		/**
		 * Marks empty slots so they are skipped in averages. Stored values are never negative,
		 * since down samples are stored as magnitudes, so a real value cannot be mistaken for this
		 * marker.
		 */
		private static final int INVALID_ENTRY = -100;
		private static final int AVERAGE_SIZE = 20;
		long[] periods = new long[MAX_PERIODS_TO_STORE];
		long[] periodTimes = new long[MAX_PERIODS_TO_STORE];
		boolean wasDown = false;
		int periodIndex;
		long periodStart;
		float freq;
		float[] upVals = new float[MAX_PERIODS_TO_STORE];
		float[] downVals = new float[MAX_PERIODS_TO_STORE];
		boolean started;
		float lastVal;
		float average;
		int downValIndex;
		int upValIndex;

		public PulseDetector() {
			reset();
		}

		/**
		 * periodTimes, wasDown and periodStart are not reset. With periodStart at 0, the first
		 * rise gives a gap equal to the current epoch time, far above MAX_PERIOD, so it only sets
		 * periodStart.
		 */
		void reset() {
			for (int i = 0; i < MAX_PERIODS_TO_STORE; ++i) {
				periods[i] = INVALID_ENTRY;
			}
			for (int i = 0; i < MAX_PERIODS_TO_STORE; ++i) {
				upVals[i] = INVALID_ENTRY;
				downVals[i] = INVALID_ENTRY;
			}

			freq = 0;
			periodIndex = 0;
			downValIndex = 0;
			upValIndex = 0;
		}

		/**
		 * Returns -1 when below the down threshold, 1 when a new period was recorded, 2 when above
		 * half the up threshold without a new period, and 0 otherwise.
		 */
		float addNewValue(float val, long now) {

			boolean gotNewPeriod = false;

			// Positive samples feed the up ring and negative samples feed the down ring as
			// magnitudes. A sample of exactly 0 feeds neither.
			if (val > 0) {
				upVals[upValIndex] = val;
				upValIndex++;
				if (upValIndex >= MAX_PERIODS_TO_STORE) {
					upValIndex = 0;
				}
			}
			if (val < 0) {
				downVals[downValIndex] = -val;
				downValIndex++;
				if (downValIndex >= MAX_PERIODS_TO_STORE) {
					downValIndex = 0;
				}
			}

			float total = 0;
			float numberValid = 0;
			for (int i = 0; i < MAX_PERIODS_TO_STORE; ++i) {
				if (upVals[i] != INVALID_ENTRY) {
					numberValid++;
					total += upVals[i];
				}
			}
			// Mean of the stored positive samples. For example, 2 and 4 give 3, so a rise needs at
			// least 1.5. Until one positive sample exists, 0/0 gives NaN, and every comparison
			// with NaN is false.
			float upThld = total / numberValid;

			float down = 0;
			numberValid = 0;
			for (int i = 0; i < MAX_PERIODS_TO_STORE; ++i) {
				if (downVals[i] != INVALID_ENTRY) {
					numberValid++;
					down += downVals[i];
				}
			}
			// Half the mean down magnitude, negated. For example, magnitudes 2 and 4 give -1.5.
			float downThld = -(down / numberValid * 0.5f);

			if (val < downThld) {
				wasDown = true;
			}

			if (val >= upThld * 0.5 && wasDown) {
				wasDown = false;
				// Only in-range gaps are stored, but periodStart moves on every rise, so an
				// out-of-range gap simply restarts the timing.
				if ((now - periodStart) < MAX_PERIOD && (now - periodStart) > MIN_PERIOD) {

					periods[periodIndex] = now - periodStart;
					periodTimes[periodIndex] = now;
					periodIndex++;
					gotNewPeriod = true;
					if (periodIndex >= MAX_PERIODS_TO_STORE) {
						periodIndex = 0;
					}
				}
				periodStart = now;
			}

			if (val < downThld) {
				return -1;
			} else if (val > upThld * 0.5) {
				return gotNewPeriod ? 1 : 2;
			} else {
				return 0;
			}
		}

		/**
		 * Averages, in seconds, the periods recorded in the last 10 seconds, and needs at least
		 * three of them. For example, 800, 820 and 780 ms average 0.8 s, which becomes 75 bpm in
		 * previewCallback.
		 */
		float getAverage() {

			// ignore periods more than 10 seconds ago
			long now = System.currentTimeMillis();
			double total = 0;
			double count = 0;
			for (int i = 0; i < MAX_PERIODS_TO_STORE; ++i) {
				if (periods[i] != INVALID_ENTRY && (now - periodTimes[i] < 10000)) {
					count++;
					total += periods[i] / 1000.0;
				}
			}

			if (count > 2) {
				return (float) (total / count);
			}
			return INVALID_PULSE_PERIOD;
		}
	};

	private static long lastHeartUpdate = 0;

	/**
	 * Converts RGB into hue in degrees [0, 360) and saturation and value as fractions, writing
	 * results into index 0 of the arrays. Black gives s = 0 and h = -1. Grey gives a 0/0 hue,
	 * which previewCallback never uses because it requires saturation above 0.5. For example,
	 * (0.8, 0.2, 0.4) gives (0.2 - 0.4)/0.6 * 60 = -20, which becomes 340.
	 */
	static void RGBtoHSV(float r, float g, float b, float[] r_h, float[] r_s, float[] r_v) {

		float min, max, delta;
		min = Math.min(r, Math.min(g, b));
		max = Math.max(r, Math.max(g, b));
		r_v[0] = max;
		delta = max - min;
		if (max != 0)
			r_s[0] = delta / max;
		else {
			r_s[0] = 0;
			r_h[0] = -1;
			return;
		}
		if (r == max)
			r_h[0] = (g - b) / delta;
		else if (g == max)
			r_h[0] = 2 + (b - r) / delta;
		else
			r_h[0] = 4 + (r - g) / delta;
		r_h[0] *= 60;
		if (r_h[0] < 0)
			r_h[0] += 360;
	}

	private static SurfaceHolder previewHolder = null;
	/**
	 * Static camera shared by CamThread, previewCallback and stopHeartRate.
	 */
	private static Camera camera = null;
	private static SurfaceView preview = null;

	/**
	 * Opens the camera off the UI thread. This thread has no looper, so Camera delivers preview
	 * callbacks on the main looper, where the web view calls in previewCallback are allowed.
	 */
	class CamThread extends Thread {
		/**
		 * A single buffer is reused: previewCallback queues it again after each frame.
		 */
		public byte[] mCamBuffer = null;

		/**
		 * Returns the supported preview size with the smallest area that fits within both limits,
		 * or null if none fits. For example, with limits of 640x480, the sizes 320x240, 176x144
		 * and 1280x720 yield 176x144.
		 */
		private Camera.Size getSmallestPreviewSize(int width, int height, Camera.Parameters parameters) {
			Camera.Size result=null;
			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				if (size.width<=width && size.height<=height) {
					if (result==null) {
						result=size;
					} else {
						int resultArea=result.width*result.height;
						int newArea=size.width*size.height;

						if (newArea<resultArea) result=size;
					}
				}
			}

			return(result);
		}

		public void run() {

			// Uses the same lock as stopHeartRate, so opening and releasing the camera never
			// interleave.
			synchronized (MainActivity.class) {
				// heart rate was turned off before this thread ran
				if (mCamThread != this) {
					return;
				}
				PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
				// The wake lock is created here and held once the preview runs; it is released in
				// stopHeartRate, in a try block, so a missing lock or camera is ignored there.
				mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
				try {
					camera = Camera.open();
					// An offscreen SurfaceTexture gives the preview a target without a visible
					// view.
					mSurfaceTexture = new SurfaceTexture(10);
					camera.setPreviewTexture(mSurfaceTexture);

					Camera.Parameters params = camera.getParameters();
					Camera.Size previewSize = params.getPreviewSize();
					Camera.Size pictureSize = params.getPictureSize();
					// The buffer is the larger of one preview frame and the picture size at 16
					// bits per pixel. For example, a 640x480 preview at 12 bits per pixel needs
					// 460800 bytes.
					mCamBuffer = new byte
							[Math.max(previewSize.width*previewSize.height*
							ImageFormat.getBitsPerPixel(params.getPreviewFormat())/8,
							pictureSize.width*pictureSize.height*
									ImageFormat.getBitsPerPixel(ImageFormat.RGB_565)/8)];
					camera.addCallbackBuffer(mCamBuffer);

					camera.setPreviewCallbackWithBuffer(previewCallback);

					// The torch lights the finger held over the lens.
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(params);

					camera.startPreview();
					// The wake lock is acquired only after the preview starts. If an earlier step
					// throws, nothing is acquired, and stopHeartRate's release call fails inside
					// its try.
					mWakeLock.acquire();
					mCamInUse = true;
				} catch (Exception e) {
					Log.i("fs", "failed to open camera + " + e.getMessage());
				}
			}
		}
	}

	private SurfaceTexture mSurfaceTexture;
	public static CamThread mCamThread = null;

	/**
	 * Runs once per preview frame. It averages the frame's colour, converts it to HSV, detects
	 * whether a finger covers the lens, filters the hue, feeds the pulse detector, and reports
	 * beats and at most one rate every 10 seconds.
	 */
	private static Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		private double lastFrame = 0;

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {

			if (data == null) throw new NullPointerException();
			Camera.Size size = cam.getParameters().getPreviewSize();
			if (size == null) throw new NullPointerException();

			int width = size.width;
			int height = size.height;


			float[] prevH = new float[1];
			float[] prevS = new float[1];
			float[] prevV = new float[1];

			// sums of the red, green and blue channels of the frame
			ImageProcessing.decodeYUV420SPtoRGBSum(data.clone(), width, height, prevH, prevS, prevV);

			// Queues the shared buffer again. With a buffered preview callback, frames stop
			// arriving once no buffer is queued.
			cam.addCallbackBuffer(mCamThread.mCamBuffer);

			// Dividing each channel sum by pixel count times 255 gives a mean in 0..1. For
			// example, an all-255 red channel over 640x480 pixels gives 1.0.
			float scale = width * height * 255.0f;
			prevH[0] /= scale;
			prevS[0] /= scale;
			prevV[0] /= scale;

			MainActivity.RGBtoHSV(prevH[0], prevS[0], prevV[0], prevH, prevS, prevV);
			float hue = prevH[0];
			float saturation = prevS[0];
			float value = prevV[0];

			// a finger covering the lit camera gives a saturated, bright frame
			if (saturation > 0.5 && value > 0.5) {

				// Finger-down is sent only when returning after a reported finger-up.
				if (fingerLeftSent) {
					Globals.callJSFunc("heartRateFingerDown()");
				}
				fingerLeftSent = false;

				validFrameCounter++;
				float filteredValue = GainFilter.processValue(hue);
				// Covered frames beyond the warm-up go to the detector. Any non-zero state becomes
				// a beat for the page only when there is no heart beat sensor.
				if (validFrameCounter > MIN_FRAMES_FOR_FILTER_TO_SETTLE) {

					long now = System.currentTimeMillis();
					float period = pulseDetector.addNewValue(filteredValue, now);
					if (period != 0 && mHeartBeat == null) {
						Globals.activity.getWView().heartRateBeat((int) period);
					}

					// lastHeartUpdate advances only on a valid average, so after an invalid one
					// the check repeats on every frame until enough periods exist.
					if (System.currentTimeMillis() - lastHeartUpdate >= 10000) {
						float avgPeriod = pulseDetector.getAverage();
						if (avgPeriod == PulseDetector.INVALID_PULSE_PERIOD) {

							// Reports 0 only without a heart rate sensor, so sensor readings are
							// not overwritten.
							if (mHeartRate == null) {
								Globals.activity.getWView().setHeartRate(0);
							}
						} else {

							// Converts the average period in seconds to bpm. For example, 0.8 s
							// gives (int)75.0 = 75. A fresh detector follows, so the next report
							// uses new periods only.
							int currentPulse = (int) (60.0f / avgPeriod);
							if (currentPulse > 0) {
								lastCameraPulse = currentPulse;
								Globals.activity.getWView().setHeartRate(currentPulse);
							}

							lastHeartUpdate = System.currentTimeMillis();
							pulseDetector = new PulseDetector();
						}
					}
				}
			} else {

				// A lift is reported once. The rate is zeroed when there is no sensor or when the
				// camera had reported a value.
				if (!fingerLeftSent) {
					fingerLeftSent = true;
					Globals.callJSFunc("heartRateFingerUp()");

					if (mHeartRate == null || lastCameraPulse > 0) {
						lastCameraPulse = 0;
						Globals.activity.getWView().setHeartRate(0);
					}
				}

				// The detector resets on every uncovered frame, so periods must come from one
				// unbroken covered run.
				pulseDetector = new PulseDetector();
			}
		}
	};

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Heart rate events carry a rate value, which is shown directly. The other listed types only
		// signal a single beat.
		if (event.sensor.getType() == Sensor.TYPE_HEART_RATE) {
			// The sensor reports beats per minute as a float, which is truncated to an int.
			int heartRate = (int) event.values[0];
			getWView().setHeartRate(heartRate);
		} else if (event.sensor.getType() == Sensor.TYPE_HEART_BEAT || event.sensor.getType() == 65562) {
			getWView().heartRateBeat(1);
		}
	}
}
