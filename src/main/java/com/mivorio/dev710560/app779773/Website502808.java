/*
 * Shows a web page inside a MivorioActivity screen, loading an asset page named by the
 * NAVIGATION_PAGE extra, a saved WebView state, or a URL from string resources. onCreate
 * configures JavaScript, storage, cookies, zoom and downloads. PageClient then decides on each
 * navigation whether the WebView loads the URL itself or hands it to another app by Intent, and it
 * records the last URL it handled in lastUrl. ChromeClient answers storage quota and geolocation
 * prompts. A geolocation prompt that lacks permissions waits in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev710560.app779773;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website502808 extends MivorioActivity {
    /**
     * Both permissions are requested together, matching the prompt handler, which grants location
     * only when fine and coarse are both granted.
     */
    private final static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Request code that onRequestPermissionsResult matches to find the answer to a pending
     * geolocation prompt.
     */
    private final static int GEOLOCATION_PERMISSION_REQUEST_ID = 1;
    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * -1 means not yet assigned; onCreate looks the id up only while it is still -1.
     */
    int pageId = -1;
    private int navigationIndex = -1;
    /**
     * When true, handleUrl sends ordinary links, and also sms and smsto links, out through
     * MarketHelper.openUrl instead of loading them in the WebView.
     */
    private boolean externalLinks = false;
    /**
     * Set by PageClient when a page starts and cleared when it finishes; onCreateOptionsMenu reads
     * it so that a menu built mid-load still shows the refresh state.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView's geolocation setting and whether ChromeClient ever grants a location
     * prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Set only while a permission request or rationale dialog is open for a WebView location
     * prompt, and cleared once the request result arrives.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    protected final void showRefreshing() {
        // refreshMenuItem is null until the options menu is built, so early calls do nothing and
        // onCreateOptionsMenu replays the state from pageLoading.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website502808_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (pageId == -1) {
            pageId = PageIds.forActivity(this);
        }

        setToolbarTitle(R.string.Website502808_activity_title);

        // The singleton must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets secure pages load some insecure subresources as in the platform's compatibility
            // mode, and accepts third-party cookies for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }


        // With zoomEnabled true, pinch zoom works without on-screen buttons, and the page lays out
        // to a wide viewport zoomed out to fit the screen; false turns all of this off.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download opens in any app that views the URL with its MIME type; if no app matches,
        // MarketHelper.openUrl receives the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    MarketHelper.openUrl(webView.getContext(), url);
                }
            }
        });


        String page = "";
        Intent parentIntent = this.getIntent();
        if (parentIntent != null) {
            page = parentIntent.getStringExtra("com.mivorio.dev710560.app779773.NAVIGATION_PAGE");
        }

        if ((page != null) && !page.equals("")) {
            page = "file:///android_asset/Website502808" + page;
            webView.loadUrl(page);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website502808_webview_content));
            }
        }

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout, AdConfig.AdStyle.STANDARD_BANNER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so that showRefreshing and onPageFinished can expand and collapse it as pages load.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back walks the WebView history first, and only when no earlier page exists does the key
        // reach the activity and close the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    this.webView.reload();
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; each listed reflection
     * failure is swallowed, so a missing method makes the call a no-op.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore - not available in this Android version
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        invokeWebViewMethod("onPause");
        // Pairs with startSync in onResume, so cookie syncing runs only while the activity is in
        // the foreground.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GEOLOCATION_PERMISSION_REQUEST_ID:
                // Location is allowed only if the result array holds at least one entry and every
                // entry is granted; an empty array, as from a cancelled request, denies. The false
                // third argument tells the WebView not to retain the decision.
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    boolean allowed = false;
                    if (grantResults.length > 0) {
                        allowed = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                allowed = false;
                                break;
                            }
                        }
                    }

                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                    // Clearing the pending prompt means a later result with this request code and
                    // no pending prompt is passed on to the default handling.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending geolocation prompt: fall through to the default handling

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written here and read back by restoreState in onCreate when no NAVIGATION_PAGE extra is
        // present.
        this.webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout whose webView1 and contentAdLayout views onCreate looks up.
        this.setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimate, so an estimated size of 5 MB raises the quota to 10 MB,
            // leaving room before the next quota prompt.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With both permissions held the origin is allowed at once. Otherwise the prompt is
            // parked and either a rationale dialog opens, whose OK starts the permission request
            // and whose Cancel or back press denies, or the permissions are requested directly;
            // the result arrives in onRequestPermissionsResult.
            if (geolocationEnabled) {
                int fineLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Website502808.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationPermission = android.support.v4.content.ContextCompat.checkSelfPermission(Website502808.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if ((fineLocationPermission == PackageManager.PERMISSION_GRANTED) && (coarseLocationPermission == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Website502808.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website502808.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (showRationale) {
                        String title = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website502808.this, locationPermissions, GEOLOCATION_PERMISSION_REQUEST_ID);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website502808.this)
                                .setMessage(title)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(R.string.cancel, clickListener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Website502808.this, locationPermissions, GEOLOCATION_PERMISSION_REQUEST_ID);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Returns true when the URL was handled outside the WebView and must not load there, and
         * false to let the WebView load it. The checks run in order: app links first, then tel,
         * sms and smsto (only when externalLinks is false), mailto, geo, market and vnd.youtube,
         * then either external opening or in-view loading. An app link counts as handled even when
         * opening it fails.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String href = uri.toString();
            boolean actionLaunched = true;

            if (UriUtils.isAppLink(uri)) {
                if (!MarketHelper.openUri(Website502808.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // tel links become a dial intent, so the dialer opens with the number filled in
                // rather than placing a call.
                Uri dialNumber = UriUtils.toDialUri(uri);
                this.launchAction("android.intent.action.DIAL", UriUtils.tagUri(dialNumber, 5432), R.string.dialer_not_available);
            } else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchUri(UriUtils.tagUri(uri, 5432), scheme);
            } else if ("mailto".equals(scheme)) {
                this.launchAction("android.intent.action.VIEW", UriUtils.tagUri(uri, 5418), R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                this.launchAction("android.intent.action.VIEW", UriUtils.tagUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                this.launchAction("android.intent.action.VIEW", UriUtils.tagUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                this.launchAction("android.intent.action.VIEW", UriUtils.tagUri(uri, 5383), R.string.no_app_found_to_open_url);
            } else if (Website502808.this.externalLinks) {
                // Inline content stays in the WebView; anything else has its parameters stripped
                // and opens in another app. Any exception shows a toast naming the best URL known
                // at that point: the original one, or the stripped one once it exists.
                Uri fixedUri = null;
                String fixedUrl = null;
                try {
                    if (UriUtils.isInlineContent(uri)) {
                        actionLaunched = false;
                        this.lastUrl = href;
                    } else {
                        fixedUri = UriUtils.stripParameters(uri);
                        fixedUrl = fixedUri.toString();
                        try {
                            MarketHelper.openUrl(view.getContext(), fixedUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        this.lastUrl = fixedUrl;
                    }
                } catch (Exception ex) {
                    if (UriUtils.isInlineContent(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        this.lastUrl = href;
                    } else if (fixedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = fixedUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = href;
                    }
                }
            } else {
                // This asset URL loads in the WebView like an ordinary page.
                if ("file:///android_asset/webkit/".equals(href)) {
                    actionLaunched = false;

                } else if ("about:blank".equalsIgnoreCase(href)) {
                    // re-handle the last URL if it was an app URI,
                    // otherwise just reload the lastUrl content
                    boolean appUrl = false;

                    // about:blank replays the last URL: an app-scheme URL runs through handleUrl
                    // again, so after a mailto link the email intent reopens, and any other URL
                    // reloads in the view. actionLaunched stays true, so about:blank itself is
                    // never loaded.
                    Uri lastUri = Uri.parse(this.lastUrl);
                    if (lastUri != null) {
                        String appScheme = lastUri.getScheme();
                        appUrl = "mivorio".equals(appScheme) || "tel".equals(appScheme) ||
                                "mailto".equals(appScheme) || "geo".equals(appScheme) ||
                                "market".equals(appScheme) || "vnd.youtube".equals(appScheme) ||
                                "sms".equals(appScheme) || "smsto".equals(appScheme);
                    }

                    if (appUrl) {
                        this.handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }
                } else {
                    // Any other URL loads in the WebView and becomes lastUrl, ready for an
                    // about:blank replay.
                    actionLaunched = false;
                    this.lastUrl = href;
                }
            }

            return actionLaunched;
        }

        private boolean launchAction(String action, Uri uri, int noActionMessage) {
            boolean success = false;
            // lastUrl is recorded before the launch is attempted, so a later about:blank replay
            // targets this URI even when no app could handle it.
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                success = true;
            } catch (Exception ex) {
                // A message id of 0 means the failure stays silent.
                if (noActionMessage != 0) {
                    Toast.makeText(getApplicationContext(), noActionMessage, Toast.LENGTH_SHORT).show();
                }
            }

            return success;
        }

        private boolean launchUri(Uri uri, String actionUri) {
            boolean success = false;

            this.lastUrl = uri.toString();
            try {
                // The intent comes from MarketHelper, which receives the URI and its scheme; any
                // failure to start it shows the generic no-app toast.
                Intent intent = MarketHelper.createIntent(uri, actionUri);
                startActivity(intent);
                success = true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return success;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh view, then syncs cookies so that
            // the page's new cookies are saved.
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            showRefreshing();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The WebResourceRequest overload, annotated for API 24 and later, passes the request URL
         * straight to handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            boolean actionLaunched = true;

            // A null or empty URL is stored as lastUrl and returns true, so the WebView does not
            // load it.
            if ((url != null) && !url.equals("")) {
                Uri uri = Uri.parse(url);
                actionLaunched = handleUrl(webView, uri);
            } else {
                this.lastUrl = url;
            }

            return actionLaunched;
        }
    }
}
