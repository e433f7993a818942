/*
 * Checks the bridge between the activity and its web view. This covers the page handing its
 * session and access code through the JavaScript interface, the back key, which links stay in the
 * view, the reload after a failed load, the file chooser for file inputs, and scanner results
 * passed to the page. A custom shadow parses the file chooser's result; everything else goes
 * through Robolectric's WebView, dialog, toast and activity shadows and the Harness helpers.
 */
package com.evlebex.bite4bite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers the ChooserResult shadow for every test in this class.
 */
@Config(shadows = WebBridgeTest.ChooserResult.class)
public class WebBridgeTest extends Harness
{
	/** The host's WebView provider reads a file chooser's result: the picked file, or none. */
	@Implements(WebChromeClient.FileChooserParams.class)
	public static class ChooserResult
	{
		/**
		 * Returns a one-element array holding the data Uri only for an OK result with an intent; a
		 * cancel or a null intent gives null.
		 */
		@Implementation
		protected static Uri[] parseResult(int resultCode, Intent data)
		{
			return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
		}
	}

	@Test
	public void thePageHandsOverItsSessionWhichTheUploadThreadRestores() throws Exception
	{
		open();
		// Clearing the log first means the checks below see only the loads made by this page load.
		LoadLog.loads.clear();
		WView view = loadPage();
		assertTrue(LoadLog.loads.contains("javascript:getAndroidSessionId();"));
		assertTrue(LoadLog.loads.contains("javascript:getAndroidAccessCode();"));

		// Calls the methods the page would call through the interface registered as JSInterface;
		// each value is then found in the preferences.
		WView.CustomJavaScriptInterface page = (WView.CustomJavaScriptInterface) shadowOf(view).getJavascriptInterface("JSInterface");
		page.getSessionId("s1");
		page.getAccessCode("a1");
		SharedPreferences prefs = activity.getSharedPreferences("BITE4BITE", 0);
		assertEquals("s1", prefs.getString("sessionId", ""));
		assertEquals("a1", prefs.getString("accessCode", ""));

		// With the globals emptied, the started service has to restore s1 and a1 by itself.
		Globals.sessionId = "";
		Globals.accessCode = "";
		grant(MainActivity.MY_PERMISSIONS_REQUEST_ACTIVITY_REC, Manifest.permission.ACTIVITY_RECOGNITION);
		startRequestedService();
		waitFor(() -> Globals.sessionId.equals("s1") && Globals.accessCode.equals("a1"));

		// the page stops being asked once the activity is gone
		controller.destroy();
		LoadLog.loads.clear();
		// Runs four seconds of scheduled main-thread work after destroy and checks that no session
		// request was loaded in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(LoadLog.loads.contains("javascript:getAndroidSessionId();"));
	}

	@Test
	public void backStopsTheHeartRateElseGoesBackOrLeavesOnFeedOrWithoutHistory()
	{
		open();
		WView view = activity.getWView();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		Globals.detectingHeartRate = true;
		// While heart rate is being detected, a back press only stops the detection.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(Globals.detectingHeartRate);

		shadowOf(view).setCanGoBack(true);
		view.loadUrl("https://" + Globals.domain + "/#Profile");
		// With history and a page other than the feed, back navigates the view once and keeps the
		// task in front.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		view.loadUrl("https://" + Globals.domain + "/#Feed");
		// On the feed, back leaves the task even though history exists; the go-back count stays at
		// 1.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		// A freshly opened activity has no history, so back moves the task to the background.
		open().onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void siteLinksStayInTheViewOthersOpenOutsideAndAFailedLoadReloadsOnce()
	{
		open();
		WView view = activity.getWView();
		WebViewClient client = shadowOf(view).getWebViewClient();
		String site = Globals.domain;
		String own = "https://" + site + "/#Feed";
		// A link on a host outside the site is claimed and opened by starting an outside activity
		// with that URL.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://m.bite.test/x"));
		assertEquals("https://m.bite.test/x", nextStarted().getData().toString());
		// Once the domain is bite.test, the subdomain m.bite.test counts as the site and loads
		// inside the view.
		Globals.domain = "bite.test";
		client.shouldOverrideUrlLoading(view, "https://m.bite.test/x");
		assertEquals("https://m.bite.test/x", shadowOf(view).getLastLoadedUrl());
		Globals.domain = site;
		client.shouldOverrideUrlLoading(view, own);
		assertEquals(own, shadowOf(view).getLastLoadedUrl());
		// Neither link on the site started an outside activity.
		assertEquals(null, nextStarted());

		// A failed load shows a toast with the error text and an error page with a Reload button.
		// Six seconds of main-looper time then trigger exactly one reload.
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", own);
		assertEquals("Your Internet Connection May not be active Or net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(view).getLastLoadData().data.contains(">Reload</button>"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(1, shadowOf(view).getReloadInvocations());
	}

	@Test
	public void aFileInputGetsTheChosenFileOnce()
	{
		open();
		WView view = activity.getWView();
		final Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		List<Uri[]> chosen = new ArrayList<>();
		ValueCallback<Uri[]> callback = chosen::add;
		// The params object's createIntent returns pick, and the activity starts that intent with
		// REQUEST_SELECT_FILE.
		shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, new WebChromeClient.FileChooserParams()
		{
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return new String[]{"image/*"}; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return pick; }
		});
		assertEquals(MainActivity.REQUEST_SELECT_FILE, shadowOf(activity).getNextStartedActivityForResult().requestCode);

		Uri file = Uri.parse("content://media/external/images/1");
		// The same result is delivered twice, but the callback receives only one array.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
		assertEquals(1, chosen.size());
		assertArrayEquals(new Uri[]{file}, chosen.get(0));
	}

	@Test
	public void aScannedCodeReachesThePageEscapedAndACancelSendsNothing()
	{
		open();
		loadPage();
		// With no scanner app installed, granting the camera leads to an offer to install one.
		activity.findViewById(R.id.tool_barcode).performClick();
		grant(MainActivity.MY_PERMISSIONS_REQUEST_CAMERA_SCANNER, Manifest.permission.CAMERA);
		assertEquals("Install Barcode Scanner?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		// Registering an activity for the scan intent makes the second tap start the scan instead.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(scan, scanner);
		activity.findViewById(R.id.tool_barcode).performClick();
		Intent started = nextStarted();
		assertEquals(scan.getAction(), started.getAction());

		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "it's a \\ 100%27 code"));
		// For the input it's a \ 100%27 code, the quote gets a backslash, the backslash is
		// doubled, and % becomes %25, so percent-decoding of the javascript: URL gives back
		// 100%27.
		assertEquals("javascript:barcodeScanned('it\\'s a \\\\ 100%2527 code');", shadowOf(activity.getWView()).getLastLoadedUrl());
		LoadLog.loads.clear();
		// A cancelled scan loads nothing into the page.
		shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertTrue(LoadLog.loads.isEmpty());
	}
}
