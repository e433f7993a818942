/*
 * Checks the photo tool end to end. Four pictures reach the site's UploadImage.php, each as the
 * kind chosen in the "Set pic as:" dialog: one taken with the camera, one delivered to an activity
 * recreated while the camera was in front, one picked from the gallery with a path, and one
 * without. tapPhotoAndPick and setPicAs answer the two dialogs, while the test itself plays the
 * camera app, the media provider and the system's permission answers.
 */
package com.evlebex.bite4bite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.evlebex.bite4bite.site.SiteServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PhotoTest extends Harness
{
	private void tapPhotoAndPick(int option)
	{
		activity.findViewById(R.id.tool_pic).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add Photo!", shadowOf(add).getTitle());
		// As the test uses them, option 0 is the camera and option 1 the gallery.
		shadowOf(add).clickOnItem(option);
	}

	/** Answers "Set pic as:" and waits for the upload to end. */
	private SiteServer.Post setPicAs(int option, String imgtype) throws Exception
	{
		AlertDialog setAs = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Set pic as:", shadowOf(setAs).getTitle());
		// Options 0, 1 and 2 give ALBUM, PROFILE and HEADER.
		shadowOf(setAs).clickOnItem(option);
		View pic = activity.findViewById(R.id.tool_pic);
		// The button's background is cleared once the upload has ended.
		waitFor(() -> posts("UploadImage.php").size() > 0 && pic.getBackground() == null);
		SiteServer.Post upload = posts("UploadImage.php").get(0);
		// The list is cleared so that the next call's get(0) is the next upload.
		site.taken.clear();
		assertTrue(upload.accepted);
		assertEquals(imgtype, upload.query.get("imgtype"));
		// s1 is the Globals.sessionId set by the test.
		assertEquals("s1", upload.query.get("session_id"));
		return upload;
	}

	@Test
	public void aTakenOrPickedPictureGoesToTheSiteAsTheChosenKind() throws Exception
	{
		Globals.sessionId = "s1";
		Globals.accessCode = "a1";
		open();
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// This gives the package manager an app that answers ACTION_IMAGE_CAPTURE.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

		tapPhotoAndPick(0);
		grant(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA_PIC, Manifest.permission.CAMERA);
		Intent capture = nextStarted();
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.evlebex.bite4bite.fileprovider", output.getAuthority());
		// The file name is JPEG_, eight digits, an underscore, six digits, an underscore and one
		// more number, then .jpg.
		assertTrue(output.getLastPathSegment().matches("JPEG_\\d{8}_\\d{6}_\\d+\\.jpg"));
		// The picture is written to the output URI, where the camera app would write it.
		try (OutputStream out = activity.getContentResolver().openOutputStream(output))
		{
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result carries no data, so the photo can only be read from the output URI.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		setPicAs(1, "PROFILE");

		// a cancelled camera uploads nothing
		tapPhotoAndPick(0);
		// The camera permission is already held, so the capture starts with no grant this time.
		capture = nextStarted();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
		// No "Set pic as:" dialog follows a cancelled capture.
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

		// the photo reaches the activity that Android made anew while the camera was in front
		tapPhotoAndPick(0);
		try (OutputStream out = activity.getContentResolver().openOutputStream(nextStarted().getParcelableExtra(MediaStore.EXTRA_OUTPUT)))
		{
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		controller.recreate();
		activity = controller.get();
		// The data is null, so the new activity can find the photo only through what survived the
		// recreate.
		activity.onActivityResult(MainActivity.REQUEST_TAKE_PIC, Activity.RESULT_OK, null);
		setPicAs(2, "HEADER");

		// the gallery's media provider answers with the picked file's path
		final File file = new File(activity.getFilesDir(), "picked.jpg");
		try (OutputStream out = new FileOutputStream(file))
		{
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		final Uri picked = Uri.parse("content://media/external/images/media/7");
		// For picked, the provider answers with one row holding the file's path, so the query must
		// ask for a single column. Any other URI gets an empty cursor.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider()
		{
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
			{
				MatrixCursor cursor = new MatrixCursor(projection);
				if (uri.equals(picked))
				{
					cursor.addRow(new Object[]{file.getPath()});
				}
				return cursor;
			}

			public boolean onCreate() { return true; }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		tapPhotoAndPick(1);
		// nextStarted skips the permission request to reach the gallery.
		grant(MainActivity.MY_PERMISSIONS_REQUEST_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent gallery = nextStarted();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		setPicAs(0, "ALBUM");

		// a picture without a path, as from a newer picker, is read through the resolver
		Uri unpathed = Uri.parse("content://media/picker/8");
		// This URI is not picked, so the media provider returns an empty cursor. The bytes can
		// come only from this stream registered on the resolver.
		shadowOf(activity.getContentResolver()).registerInputStream(unpathed, new FileInputStream(file));
		tapPhotoAndPick(1);
		// Storage was granted earlier, so the gallery starts at once.
		shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(unpathed));
		setPicAs(0, "ALBUM");
	}
}
