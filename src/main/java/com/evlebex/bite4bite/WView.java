/*
 * Hosts the site in a WebView: it configures settings, loads the start page, and passes native
 * events to the page by loading javascript: URLs. Most of these calls run only when loaded is
 * true, which the progress callback sets once a load reaches 100 and reload clears. A screen-dim
 * wake lock is held from each page start until a load finishes. Links that stay on the site domain
 * load in this view, and others go to external apps. The page reports session data back through
 * the registered JSInterface object, which stores it in shared preferences.
 */
package com.evlebex.bite4bite;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WView extends WebView {
    private PowerManager.WakeLock wakeLock = null;
    private boolean loaded = false;

    public WView(Context context) {
        super(context);
        if (isInEditMode())
            return;

        init(context);
    }

    public WView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode())
            return;

        init(context);
    }

    /**
     * Creates and acquires a lock only while none is held, so repeated page starts do not stack
     * locks; the progress callback releases it.
     */
    private void acquireWakeLock() {
        PowerManager myPM = (PowerManager) Globals.context.getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = myPM.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Bite4Bite Step Service");
            wakeLock.acquire();
        }
    }

    private void init(Context context)
    {
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setSupportMultipleWindows(true);
        setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // Mixed-content modes exist only from Lollipop, so older versions keep the WebView
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // enable hardware acceleration
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        setWebViewClient(new myWebClient());

        setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // A finished load releases the wake lock and marks the page loaded, which opens
                // the gate on the bridge calls below, then asks the page for its session data.
                if(progress == 100) {
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                    loaded =true;
                    getSession();
                }
            }

            // The three openFileChooser variants differ only in parameters, and each routes the
            // single-Uri callback to the activity's attachment dialog.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Globals.activity.showAttachmentDialog(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Globals.activity.showAttachmentDialog(uploadMsg);
            }

            // Returning true without using resultMsg creates no new window for the page's request.
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return true;
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Globals.activity.showAttachmentDialog(uploadMsg);
            }

            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // The callback is stored before the chooser starts so it stays reachable after
                // this method returns; if no activity handles the intent, it is cleared and false
                // is returned.
                mfilePathCallback = filePathCallback;

                Intent chooserIntent = fileChooserParams.createIntent();
                try {
                    Globals.activity.startActivityForResult(chooserIntent, MainActivity.REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    mfilePathCallback = null;
                    Toast.makeText(Globals.activity, "Cannot open file chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            public void onCloseWindow(WebView w) {

            }
        });
        this.loaded = false;
        // A previous URL is restored only when it contains the site domain; otherwise the home
        // page with os=android loads.
        if (Globals.prevurl != null && Globals.prevurl.contains(Globals.domain))
            loadUrl(Globals.prevurl);
        else
            loadUrl("https://"+Globals.domain+"/?os=android");

        setBackgroundColor(Color.TRANSPARENT);

        // Pages reach the CustomJavaScriptInterface methods under the name JSInterface.
        addJavascriptInterface(new CustomJavaScriptInterface(), "JSInterface");
    }

    public class myWebClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            acquireWakeLock();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true in every case stops the WebView loading the URL itself: site URLs are
            // loaded here explicitly, and others go to an ACTION_VIEW handler, with a launch
            // failure ignored.
            if (isSiteUrl(url)) {
                view.loadUrl(url);
                view.setBackgroundColor(Color.TRANSPARENT);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    Globals.activity.startActivity(intent);
                } catch (Exception e) {

                }
            }
            return true;
        }

        /**
         * Accepts only http or https URLs whose host equals the domain or ends with a dot plus it,
         * case-insensitively; for domain d, host m.d matches but xd does not.
         */
        private boolean isSiteUrl(String url) {
            if (url == null || Globals.domain == null) return false;
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String authority = uri.getEncodedAuthority();
            if (scheme == null || host == null) return false;
            if (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http")) return false;
            String domain = Globals.domain.toLowerCase();
            host = host.toLowerCase();
            return host.equals(domain)
                    || host.endsWith("." + domain)
                    || (authority != null && authority.toLowerCase().equals(domain));
        }

        private void hideErrorPage(WebView view) {
            // Replaces the failed page with inline HTML whose button goes to the https root of the
            // domain.
            String summary = "<html><body style=\"font-size: 63px; display: table; width: 100%; height: 100%; text-align:center; vertical-align: middle; position: realtive;\"><span style=\"display: inline-block; vertical-align:middle;\"><p align=\"Center\">Unable to load data.<br><button style=\"margin-top: 20px; padding: 20px; font-size: 63px;\" onclick=\"javascript:location.href='https://"+Globals.domain+"';\">Reload</button></p></span></body></html>";
            view.loadData(summary, "text/html", null);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(Globals.activity, "Your Internet Connection May not be active Or " + description, Toast.LENGTH_LONG).show();
            hideErrorPage(view);
            // Set on every load error and not cleared in this view.
            Globals.loadError = true;
        }
    }

    public void updateSteps(int steps)
    {
        // Unlike most bridge calls, this is not gated on loaded.
        loadUrl("javascript:logSteps("+steps+")");
    }

    public void callFunc( final String func )
    {
        try
        {
            Globals.activity.runOnUiThread(new Runnable() {
                public void run() {
                    try
                    {
                        // Runs on the UI thread against the activity's WView, not necessarily this
                        // instance; a name without a closing parenthesis gets (), so refresh
                        // becomes refresh(); while go(1) stays go(1);.
                        Globals.activity.getWView().loadUrl("javascript:"+(func.endsWith(")") ? func : func+"()")+";");
                    } catch (Exception e) {

                    }
                }
            });

        } catch (Exception e) {

        }
    }

    public void onRefreshClicked()
    {
        loadUrl("javascript:onRefreshClicked();");
    }

    public static final int FILECHOOSER_RESULTCODE   = 1;
    /**
     * Static, so the pending chooser callback is shared across instances and outlives
     * onShowFileChooser.
     */
    public static ValueCallback<Uri[]> mfilePathCallback;

    /**
     * Both page functions run only after a full load; the page can return the results through
     * JSInterface.getSessionId and getAccessCode.
     */
    public void getSession() {
        if (this.loaded) {
            loadUrl("javascript:getAndroidSessionId();");
            loadUrl("javascript:getAndroidAccessCode();");
        }
    }

    public class CustomJavaScriptInterface
    {
        CustomJavaScriptInterface() {}

        @JavascriptInterface
        public void getSessionId(String sessionId) {
            // Writes only when the value changed; Globals.sessionId must be non-null or equals
            // throws, and commit writes synchronously.
            if (!Globals.sessionId.equals( sessionId )) {
                Globals.sessionId = sessionId;
                SharedPreferences prefs = Globals.context.getSharedPreferences("BITE4BITE", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("sessionId", Globals.sessionId);
                edit.commit();
            }
        }

        @JavascriptInterface
        public void getAccessCode(String accessCode) {
            // Same change-only persistence as getSessionId, under the accessCode key;
            // Globals.accessCode must be non-null.
            if (!Globals.accessCode.equals( accessCode )) {
                Globals.accessCode = accessCode;
                SharedPreferences prefs = Globals.context.getSharedPreferences("BITE4BITE", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("accessCode", Globals.accessCode);
                edit.commit();
            }
        }
    }

    public void barcodeScanned(String code)
    {
        if (this.loaded) {
            // escape the scanned text so it stays inside the JS string literal; a javascript: URL is
            // percent-decoded before it runs, so % is encoded too
            String escaped = code == null ? null : code.replace("%", "%25").replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
            // A null code is concatenated as the text null, so the page receives the string
            // 'null'.
            loadUrl("javascript:barcodeScanned('" + escaped + "');");
        }
    }

    public void heartRateBeat(int val)
    {
        // Heart-rate calls are dropped before the first load reaches 100 and after reload clears
        // the flag; startHeartRate writes its boolean as a true or false literal.
        if (this.loaded){
            loadUrl("javascript:heartRateBeat("+val+");");
        }
    }

    public void setHeartRate(int val)
    {
        if (this.loaded){
            loadUrl("javascript:setHeartRate("+val+");");
        }
    }

    public void startHeartRate(boolean silent)
    {
        if (this.loaded){
            loadUrl("javascript:startHeartRate("+silent+");");
        }
    }

    public void endHeartRate()
    {
        if (this.loaded){
            loadUrl("javascript:endHeartRate();");
        }
    }

    public void reload()
    {
        // Clearing loaded blocks gated bridge calls until the reload finishes. The page reloads
        // only if its lowercased URL contains Globals.domain as given, so a domain with upper-case
        // letters never matches and the home page loads instead.
        this.loaded = false;
        String url = getUrl();
        if (url != null && url.toLowerCase().indexOf(Globals.domain) != -1) {
            super.reload();
        } else {
            loadUrl("https://" + Globals.domain + "/?os=android");
        }
    }
}
