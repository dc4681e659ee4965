/*
 * Shows web content in a WebView, loading an asset page named by an intent extra, else the saved
 * history, else a URL from a string resource. PageWebViewClient routes each navigation: app links
 * and the tel, sms, mailto, geo, market and vnd.youtube schemes go to other apps through intents,
 * while other URLs load in place. It records lastUrl so that an about:blank navigation can replay
 * it. Page start and finish flip the shared loading flag and expand or collapse the refresh menu
 * item. Geolocation prompts are held in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers request code 1.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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

/**
 * Web-content screen built on MivorioActivity; its layout comes from setContentView() and it
 * always reports a toolbar.
 */
public class Website502809 extends MivorioActivity
{
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 marks the id as unset; onCreate assigns it once from PageIds.forActivity.
     */
    int navigationId = -1;
    private int lastState = -1;
    /**
     * When true, sms links skip their own branch and ordinary links are opened by another app with
     * their parameters stripped; inline content still loads in the WebView.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so that a menu built mid-load can show
     * the refresh item as busy right away.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handler; while false, every
     * geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback while the permission dialog or system request is
     * pending; it is cleared after onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Both permissions are requested together with request code 1, and both must be granted for
     * the origin to be allowed.
     */
    private static String[] locationPermissions = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the unique ID for this navigation
        if (navigationId == -1)
        {
            navigationId = PageIds.forActivity(this);
        }

        setToolbarTitle(R.string.Website502809_activity_title);

        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance() on it.
        CookieSyncManager.createInstance(this);

        // Look up the WebView and attach the chrome and page clients
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage is placed under the app's databases directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed content uses compatibility mode and this WebView accepts
        // third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);    
        }
        if(Build.VERSION.SDK_INT > 7)
        {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Zoom gestures follow zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to any activity that views the URL with its mime type; if none
        // exists, MarketHelper.openUrl is tried instead.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    MarketHelper.openUrl(webView.getContext(), url);
                }

            }
        });

        // Starts empty because getStringExtra may return null; the check below treats null and ""
        // alike.
        String page = "";
        Intent intent = getIntent();

        if (intent != null)
        {
            page = intent.getStringExtra("com.mivorio.dev710560.app779773.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals(""))
        {
            String url = "file:///android_asset/Website502809" + page;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl(getString(R.string.Website502809_webview_content));

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdStyle.STANDARD_BANNER);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept for the page callbacks to toggle; it stays null until the menu exists, hence the
        // null checks elsewhere.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
    		super.onBackPressed();
    }

    private final class PageWebViewClient extends WebViewClient
    {
        /**
         * Last URL loaded in place or handed off; about:blank replays it.
         */
        String lastUrl = "";

    	/**
    	 * Builds the intent through MarketHelper.createIntent and returns true only if
    	 * startActivity succeeded; any exception, including no matching activity, shows a toast
    	 * and returns false.
    	 */
    	private boolean launchIntentForUrl(Uri url, String scheme)
    	{
    		boolean result = false;
    		lastUrl = url.toString();
            try
            {
            	Intent i = MarketHelper.createIntent(url, scheme);
                startActivity(i);
                result = true;
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return result;
    	}

        /**
         * Same as launchIntentForUrl with a plain intent of the given action; a message id of 0
         * suppresses the toast on failure.
         */
        private boolean launchIntentWithToast(String action, Uri url, int noAppToastMessageResId)
    	{
    		boolean result = false;
    		lastUrl = url.toString();
            try
            {
            	Intent i = new Intent(action, url);
                startActivity(i);
                result = true;
            }
            catch (Exception exc)
            {
            	if (noAppToastMessageResId != 0)
            	{
                	Toast.makeText(getApplicationContext(), noAppToastMessageResId, Toast.LENGTH_SHORT).show();
            	}
            }
            return result;
    	}

    	/**
    	 * Returns true when the WebView must not load the URL itself because it was handled here,
    	 * or false to let the WebView load it.
    	 */
    	private boolean handleUrl(WebView view, Uri uri)
    	{
    		boolean result = true;
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App links are checked before any scheme and are always consumed, with a toast if
            // MarketHelper could not open them.
            if (UriUtils.isAppLink(uri))
            {
            	if (!MarketHelper.openUri(Website502809.this, uri))
            	{
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            	}
                lastUrl = uri.toString();
                return result;
            }

            if ("tel".equals(scheme))
            {
            	// A tel URI is converted to a dial URI and opened with ACTION_DIAL, so the number
            	// is shown in the dialer rather than called.
            	launchIntentWithToast(Intent.ACTION_DIAL, UriUtils.tagUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            }
    		else if (openExternally == false && ("sms".equals(scheme) || "smsto".equals(scheme)))
    		{
                launchIntentForUrl(UriUtils.tagUri(uri, 5432), scheme);
    		}
            else if ("mailto".equals(scheme))
            {
                launchIntentWithToast(Intent.ACTION_VIEW, UriUtils.tagUri(uri, 5418), R.string.no_email_clients_configured);
            }
            else if ("geo".equals(scheme))
            {
                launchIntentWithToast(Intent.ACTION_VIEW, UriUtils.tagUri(uri, 5418), R.string.no_app_found_to_open_map_location);
            }
            else if ("market".equals(scheme))
            {
                launchIntentWithToast(Intent.ACTION_VIEW, UriUtils.tagUri(uri, 5432), R.string.no_app_found_to_open_market_link);
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchIntentWithToast(Intent.ACTION_VIEW, UriUtils.tagUri(uri, 5383), R.string.no_app_found_to_open_url);
            }
            else if (openExternally)
            {
            	Uri parameterless = null;
            	String parameterlessUrl = null;
            	try
            	{
            		// Inline content stays in the WebView; any other URL is stripped of its
            		// parameters and opened outside.
            		if (!UriUtils.isInlineContent(uri))
            		{
            			parameterless = UriUtils.stripParameters(uri);
            			parameterlessUrl = parameterless.toString();
            			try
            			{
            				MarketHelper.openUrl(view.getContext(), parameterlessUrl);
            			}
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = parameterlessUrl;
            		}
            		else
            		{
            			// Let in-site links through
            			lastUrl = urlString;
            			result = false;
            		}
            	}
            	catch (Exception e)
            	{
            		if (UriUtils.isInlineContent(uri))
            		{
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
            		}
            		else if (parameterless != null)
            		{
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parameterless)), Toast.LENGTH_SHORT).show();
                        lastUrl = parameterlessUrl;
            		}
            		else
            		{
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
            		}
            	}
            }
            else
            {
            	// This exact asset URL is let through to the WebView unchanged and is not recorded
            	// in lastUrl.
            	if ("file:///android_asset/webkit/".equals(urlString))
            	{
            		// ignore this
            		result = false;
            	}
            	else if ("about:blank".equalsIgnoreCase(urlString))
            	{
            		// Replay the last URL: hand it off again if it had a special scheme, else reload it
            		Uri uriLastUrl = Uri.parse(lastUrl);
            		
            		// Only the schemes listed below are replayed through handleUrl; any other last
            		// URL is reloaded in the WebView.
            		boolean lastUrlHandled = false;
            		if (uriLastUrl != null)
            		{
                		String lastScheme = uriLastUrl.getScheme();
                        lastUrlHandled = 
                                "mivorio".equals(lastScheme) ||
                                "tel".equals(lastScheme) ||
                                "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme) ||
                                "market".equals(lastScheme) ||
                                "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) ||
                                "smsto".equals(lastScheme);
            		}
            		
            		if (lastUrlHandled)
            		{
            			// The replayed URL has a special scheme, so this nested call takes a
            			// scheme branch, not the about:blank branch again.
            			handleUrl(view, uriLastUrl);
            		}
            		else
            		{
            			// Reloads the last URL while result stays true, so about:blank itself is
            			// never shown.
            			view.loadUrl(lastUrl);
            		}
            	}
            	else
            	{
            		// Ordinary URLs load in the WebView and become the URL to replay.
            		result = false;
            		lastUrl = urlString;
            	}
            }

    		return result;
    	}

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
        	boolean result = true;
        	// Null or empty URLs are consumed without loading anything.
        	if (url == null || url.equals(""))
        	{
    			lastUrl = url;
        		result = true;
        	}
        	else
        	{
        		result = handleUrl(view, Uri.parse(url));
        	}
    		
            return result;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Newer WebViews call this overload; it routes through handleUrl exactly like the
            // string form.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Mark as loading and update the refresh item
            loading = true;
            // Expands the refresh item's action view while the page loads, if the menu exists yet.
            updateRefreshItem();
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Loading done, update the refresh item
            loading = false;
            if (refreshItem != null)
                MenuItemCompat.collapseActionView(refreshItem);

            // Ensure any cookies get synced
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Let Android handle errors
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Request twice the estimated database size.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // With both location permissions already granted the origin is allowed at once,
                // and the false argument means the choice is not retained.
                if (ContextCompat.checkSelfPermission(Website502809.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website502809.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Parked so the dialog buttons or onRequestPermissionsResult can answer this
                    // prompt later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the system suggests a rationale for either permission, a dialog explains
                    // first: OK requests the permissions, while Cancel or dismissing denies the
                    // origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website502809.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website502809.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String prompt = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website502809.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website502809.this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener);
                        android.support.v7.app.AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else
                    {
                        // No rationale needed, so the system permission request is shown directly.
                        ActivityCompat.requestPermissions(Website502809.this, locationPermissions, 1);
                    }
                }
            }
            else
            {
                // Deny the request
                callback.invoke(origin, false, false);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Code 1 is the location request made by ChromeClient; other codes go to the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (pendingGeoCallback != null && pendingGeoOrigin != null)
                {
                    // An empty result array, as after a cancelled request, denies; so does any
                    // non-granted entry, e.g. [GRANTED, DENIED] gives false.
                    boolean allow = grantResults.length > 0;
                    for (int permissionResult: grantResults)
                    {
                        if (permissionResult != PackageManager.PERMISSION_GRANTED)
                        {
                            allow = false;
                            break;
                        }
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
                    // Cleared so that a later result cannot answer the same prompt twice.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }

                // else fall through
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called by name through reflection, so a WebView without the method is silently skipped.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Cookie syncing runs only between onResume and onPause.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // The WebView history is written beside the activity's own state; onCreate restores it
        // when no page extra is given.
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the same bundle that onCreate may later pass to
        // restoreState.
        webView.saveState(outState);
    }

    /**
     * Invokes the named WebView method if it exists; any failure is ignored.
     * @param method name of the WebView method to call
     */
    private void invokeWebViewMethod(String method) {
        // Does nothing before the WebView is found in onCreate.
        if (webView != null) {
            Method m;
            try {
                m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore this method
            } catch (IllegalAccessException e) {
                // ignore this method
            } catch (InvocationTargetException e) {
                // ignore this method
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reload keeps the current page; onPageStarted then marks the refresh item
                    // busy again.
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Expands the refresh item's action view to show that a page is loading; onPageFinished
     * collapses it.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    // analytics support
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type string reported for analytics; the title below comes from the same resource
        // as the toolbar title.
        return "Website";
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website502809_activity_title);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean eventConsumed = false;
        switch( keyCode )
        {
            case KeyEvent.KEYCODE_BACK:
                // Back walks the WebView history first; only when no history remains does the key
                // reach the superclass.
                if (webView.canGoBack())
                {
                    webView.goBack();
                    eventConsumed = true;
                }
                break;
        }

        if (!eventConsumed)
        {
            eventConsumed = super.onKeyDown(keyCode, event);
        }

        return eventConsumed;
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
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected void setContentView() 	
    {
        setContentView(R.layout.webview_main);
    }

    /**
     * One checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is decided by the checker with the "material"
        // argument.
        return parentChecker.isReachable(this, "material");
    }    

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
