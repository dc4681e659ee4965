package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * setup() takes the activity through create, start and resume, so the list is filled before a
     * test reads it.
     */
    static Activity000 launch() {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivorio.dev710560.app779773");
        return Robolectric.buildActivity(Activity000.class, main).setup().get();
    }

    /** Clicks the launcher entry with the given title. */
    static void choose(Activity000 launcher, String title) {
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by comparing the adapter item with the title through equals.
            // performItemClick passes no view and uses the position as the row id. If nothing
            // matches, the AssertionError fails the test by naming the missing title.
            if (title.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /**
     * Registers a fake activity that takes VIEW intents for the given scheme. It adds
     * CATEGORY_DEFAULT because implicit startActivity calls only resolve to filters that carry
     * that category.
     */
    private static void installViewer(String packageName, String scheme) {
        ComponentName viewer = new ComponentName(packageName, packageName + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void listsEveryEntryByTitleAndAnalyticsSessionStarts() {
        ListView list = (ListView) launch().findViewById(android.R.id.list);
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i));
        }
        // 27 entries: the audio screens take positions 0 to 23, followed by the website entry at
        // 24 and the market entry last at 26.
        assertEquals(27, titles.size());
        assertEquals("Audio 297827", titles.get(0));
        assertEquals("Audio 297858", titles.get(23));
        assertEquals("Website 502808", titles.get(24));
        assertEquals("Market 241719", titles.get(26));
        assertTrue(AnalyticsTracker.isEnabled());
        assertTrue(com.flurry.android.a.events().contains("app_launch"));
    }

    @Test
    public void marketEntryOpensTheStoreApp() {
        // With activity checking on, startActivity fails when no installed activity resolves the
        // intent. Only then does the launcher's fallback path run.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installViewer("com.android.vending", "market");
        Activity000 launcher = launch();
        choose(launcher, "Market 241719");
        Intent sent = shadowOf(launcher).getNextStartedActivity();
        // The market scheme resolves to the fake store app, so the first started intent carries
        // the market URI.
        assertEquals("market://details?id=com.mivorio.dev710560.app779773", sent.getDataString());
    }

    @Test
    public void marketEntryFallsBackToTheWebPageWithoutAStoreApp() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installViewer("com.android.browser", "http");
        Activity000 launcher = launch();
        choose(launcher, "Market 241719");
        Intent sent = shadowOf(launcher).getNextStartedActivity();
        // Only an http viewer is installed, so the market URI cannot resolve and the launcher
        // sends the web page instead.
        assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev710560.app779773", sent.getDataString());
    }
}
