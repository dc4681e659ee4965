/*
 * Each test loops over both site ids in SITES and opens that site's screen through LauncherTest's
 * launcher. It then acts on the screen's WebView through the client objects Robolectric's
 * ShadowWebView captured, without loading real pages. start builds whatever activity class the
 * started intent names, so the tests follow the app's own routing. Link clicks, downloads,
 * geolocation prompts, back presses and refresh are judged by the intent started, the toast shown,
 * or the callback answer recorded. Tests that flip shadow-wide switches, such as checkActivities,
 * granted permissions or the permission rationale, set them back before the next site runs.
 */
package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

/** Both website screens, opened from the launcher and driven through their WebView clients. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private static final String[] SITES = {"502808", "502809"};

    /** Clicks the site's launcher entry and starts the intent the launcher sends. */
    private static MivorioActivity open(String site) {
        Activity000 launcher = LauncherTest.launch();
        LauncherTest.choose(launcher, "Website " + site);
        // getNextStartedActivity removes the intent it returns, so each open consumes the
        // launcher's one start.
        return start(shadowOf(launcher).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static MivorioActivity start(Intent intent) {
        try {
            // The class comes from the intent's component name. The unchecked cast here is why the
            // method suppresses the warning.
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup drives create, start, postCreate, resume and visible, so the WebView has
            // already loaded its first URL when the test looks.
            return (MivorioActivity) Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A component class absent from the classpath fails the test instead of skipping it.
            throw new AssertionError(e);
        }
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static ShadowWebView shadow(Activity activity) {
        return shadowOf(webView(activity));
    }

    private static void installApp(String packageName, String action, String scheme) {
        // Registers an activity answering the given action and scheme. With checkActivities on,
        // matching intents then resolve and others do not. addActivityIfNotPresent keeps repeated
        // calls across the site loop from adding duplicates.
        ComponentName app = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity intents only match filters that include the DEFAULT category, so
        // without it the filter would never resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Follows a link in the page; true means the WebView does not load it. */
    private static boolean click(Activity activity, String url) {
        return shadow(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
    }

    @Test
    public void opensFromTheLauncherOnItsStartPageAndGoesUpToIt() {
        for (String site : SITES) {
            MivorioActivity activity = open(site);
            assertEquals("file:///android_asset/Website" + site + "/index.html", shadow(activity).getLastLoadedUrl());
            assertEquals("Website " + site, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

            // The Up arrow must be shown, and Home must act as Up: it starts the launcher activity
            // by class name and finishes this screen.
            assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertEquals(Activity000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void appSchemeLinksGoToOtherAppsAndSitePagesStayInTheWebView() {
        for (String site : SITES) {
            MivorioActivity activity = open(site);
            // A page in the site's own assets returns false, so the WebView loads it itself.
            assertFalse(click(activity, "file:///android_asset/Website" + site + "/about.html"));

            // Each row holds the clicked link, the expected action and the expected data. tel maps
            // to ACTION_DIAL and sms to ACTION_SENDTO; every other scheme maps to ACTION_VIEW,
            // each with the link unchanged as data.
            String[][] links = {
                    {"tel:5550100", Intent.ACTION_DIAL, "tel:5550100"},
                    {"sms:5550100", Intent.ACTION_SENDTO, "sms:5550100"},
                    {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                    {"geo:0,0?q=Main+Street", Intent.ACTION_VIEW, "geo:0,0?q=Main+Street"},
                    {"market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y"},
                    {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
            };
            for (String[] link : links) {
                assertTrue(link[0], click(activity, link[0]));
                // With checkActivities off, Robolectric records the intent even though nothing
                // handles it.
                Intent sent = shadowOf(activity).getNextStartedActivity();
                assertEquals(link[0], link[1], sent.getAction());
                assertEquals(link[0], link[2], sent.getDataString());
            }
            // about:blank after an app link launches that link again instead of loading anything.
            assertTrue(click(activity, "about:blank"));
            // The relaunched link is the last one in the loop, vnd.youtube:abc, so the screen must
            // keep the most recent app link.
            assertEquals("vnd.youtube:abc", shadowOf(activity).getNextStartedActivity().getDataString());

            // A mivorio link opens the named screen on the named page.
            assertTrue(click(activity, "mivorio://Website502809/about.html"));
            // The second site's screen opens from whichever site is current, so routing goes by
            // the host named in the link, not by the current screen.
            Activity other = start(shadowOf(activity).getNextStartedActivity());
            assertEquals("file:///android_asset/Website502809/about.html", shadow(other).getLastLoadedUrl());
            // An unknown host still returns true, so the WebView loads nothing; the only result is
            // a toast with the full link.
            assertTrue(click(activity, "mivorio://Nowhere/about.html"));
            assertEquals("Failed to open mivorio://Nowhere/about.html", ShadowToast.getTextOfLatestToast());

            // Without an app for the link, the screen says so and the page stays.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            assertTrue(click(activity, "tel:5550100"));
            assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
            assertTrue(click(activity, "mailto:info@example.com"));
            assertEquals("No email app is set up", ShadowToast.getTextOfLatestToast());
            // Turned back off so the next site's loop records intents unchecked again.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void downloadGoesToAViewerForItsTypeElseToTheBrowser() {
        for (String site : SITES) {
            MivorioActivity activity = open(site);
            String url = "http://localhost:8099/flyer.pdf";
            // The arguments are url, user agent, content disposition, MIME type and length. The
            // MIME type becomes the intent's type and the url its data.
            shadow(activity).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 594);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals("application/pdf", sent.getType());
            assertEquals(url, sent.getDataString());

            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            // Only an http viewer is installed, so the typed PDF intent cannot resolve. The screen
            // then starts an intent for the url with no type.
            installApp("com.android.browser", Intent.ACTION_VIEW, "http");
            shadow(activity).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 594);
            sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNull(sent.getType());
            assertEquals(url, sent.getDataString());
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    /**
     * Records what the screen passes back to the page's geolocation callback. allow stays null
     * until invoke runs, which lets tests tell "not answered yet" from "denied".
     */
    private static final class Answer implements GeolocationPermissions.Callback {
        String origin;
        Boolean allow;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            this.origin = origin;
            this.allow = allow;
            // The answer must never be retained, so the page is asked afresh each time.
            assertFalse(retain);
        }
    }

    private static Answer askLocation(Activity activity) {
        Answer answer = new Answer();
        shadow(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", answer);
        return answer;
    }

    /** Delivers the permission answer the way the system does. */
    private static void answer(Activity activity, int... results) {
        // Results pair with these names in order: first fine location, then coarse location.
        String[] names = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", results.length == 0 ? new String[0] : names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Routed through dispatchActivityResult under the permission-request key, so the activity
        // receives its permission result for request code 1.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, data);
    }

    @Test
    public void locationRequestGoesThroughThePermissionPromptAndThePageGetsTheAnswer() throws Exception {
        for (String site : SITES) {
            MivorioActivity activity = open(site);
            // As shipped, geolocation is off and every page request is denied at once.
            assertEquals(Boolean.FALSE, askLocation(activity).allow);

            // getDeclaredField only sees fields declared on the runtime class itself, so the flag
            // must live on the concrete screen class. Reflection switches geolocation on because
            // the test cannot reach the field otherwise.
            Field flag = activity.getClass().getDeclaredField("geolocationEnabled");
            flag.setAccessible(true);
            flag.setBoolean(activity, true);

            Answer answer = askLocation(activity);
            // Null means the screen waits for the system permission result instead of answering at
            // once.
            assertNull(answer.allow);
            assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
            // Fine granted but coarse denied still yields FALSE, so both permissions must be
            // granted.
            answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
            assertEquals("file://", answer.origin);
            assertEquals(Boolean.FALSE, answer.allow);

            answer = askLocation(activity);
            answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
            assertEquals(Boolean.TRUE, answer.allow);

            // After a refusal the screen explains first; OK asks the system, Cancel denies.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
            answer = askLocation(activity);
            // Because a rationale is due, the dialog appears before any system request.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("This page wants to use your location.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Idling lets the button's click handling run before the answer is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Boolean.FALSE, answer.allow);
            answer = askLocation(activity);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // OK has led to a system request, so the page's answer is still pending.
            assertNull(answer.allow);
            answer(activity);
            // An interrupted request, with empty results, counts as a denial.
            assertEquals(Boolean.FALSE, answer.allow);

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            // With both permissions already granted, the answer comes at once, with no request and
            // no dialog.
            assertEquals(Boolean.TRUE, askLocation(activity).allow);
            // Restores denied permissions and no rationale so the next site starts from the same
            // state.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        }
    }

    private static void pressBack(Activity activity) {
        // Sends both halves of a press, as a real key would, so back handling tied to either the
        // down or the up event runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backWalksThePageHistoryBeforeLeavingAndRefreshReloadsWithASpinner() {
        for (String site : SITES) {
            MivorioActivity activity = open(site);
            ShadowWebView web = shadow(activity);
            // The history is simulated: two entries make back possible, with about.html as the
            // current page.
            web.pushEntryToHistory("file:///android_asset/Website" + site + "/index.html");
            web.pushEntryToHistory("file:///android_asset/Website" + site + "/about.html");

            // The first back goes one page back instead of leaving, and the URL shows index.html
            // again.
            pressBack(activity);
            assertEquals(1, web.getGoBackInvocations());
            assertEquals("file:///android_asset/Website" + site + "/index.html", webView(activity).getUrl());
            assertFalse(activity.isFinishing());
            pressBack(activity);
            // At the first entry goBack is not called again; back finishes the screen instead.
            assertEquals(1, web.getGoBackInvocations());
            assertTrue(activity.isFinishing());

            // A fresh screen is needed, because the previous one is finishing.
            activity = open(site);
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            WebViewClient client = shadow(activity).getWebViewClient();
            client.onPageStarted(webView(activity), "file:///android_asset/Website" + site + "/about.html", null);
            // While a page loads, the refresh item's action view is expanded as its spinner. It
            // collapses once the page finishes loading.
            assertTrue(refresh.isActionViewExpanded());
            client.onPageFinished(webView(activity), "file:///android_asset/Website" + site + "/about.html");
            assertFalse(refresh.isActionViewExpanded());
            // Selecting refresh is handled and reloads the WebView exactly once.
            assertTrue(activity.onOptionsItemSelected(refresh));
            assertEquals(1, shadow(activity).getReloadInvocations());
        }
    }
}
