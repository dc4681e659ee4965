/*
 * Covers small helpers: TimeFormatter's millisecond formatting, ThemeUtils lookups of theme
 * attributes with their fallbacks, BlinkTimer's repeating main-thread tick, DefaultLabels, and
 * Glide's discovery of GlideConfiguration in the manifest. The timer test advances the paused main
 * looper's clock with idleFor. Tick counts therefore follow from the timer's schedule, not from
 * real time.
 */
package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void timeFormatterWritesMinutesAndSecondsAndHoursFromOneHourOn() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Milliseconds are truncated, not rounded. 9999 ms is 9 whole seconds, giving 0:09, and
        // 65999 ms is 65 s, giving 1:05.
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599999));
        // From 3600000 ms on, an hour field appears and minutes get two digits. 3723000 ms is 3723
        // s, which is 1 h 2 min 3 s, giving 1:02:03.
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void themeUtilsReadTheToolbarThemeAndFallBackWhereAThemeSetsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Context screen = new ContextThemeWrapper(app, R.style.AppTheme);
        int toolbarTheme = ThemeUtils.resolveResourceId(screen, R.attr.toolbar_theme);
        assertEquals(android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);
        assertEquals(0xFF1565C0, ThemeUtils.resolveColor(screen, R.attr.colorPrimary));

        // The dark toolbar overlay gives white text, its secondary text 70% white.
        Context toolbar = ThemeUtils.getThemedContext(screen, toolbarTheme);
        assertEquals(0xFFFFFFFF, ThemeUtils.getPrimaryTextColor(toolbar));
        // The fallback 0xFF123456 passed here is not returned, because the toolbar overlay
        // resolves its own secondary text color.
        assertEquals(0xB3FFFFFF, ThemeUtils.getSecondaryTextColor(toolbar, 0xFF123456));

        // A theme fresh from newTheme sets no attributes. resolveResourceId then gives 0, and
        // getSecondaryTextColor returns the fallback it was handed.
        Context bare = new ContextThemeWrapper(app, app.getResources().newTheme());
        assertEquals(0, ThemeUtils.resolveResourceId(bare, R.attr.toolbar_theme));
        assertEquals(0xFF123456, ThemeUtils.getSecondaryTextColor(bare, 0xFF123456));
    }

    @Test
    public void blinkTimerTicksOnTheMainThreadOnceHoweverOftenStarted() {
        final int[] ticks = new int[1];
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                ticks[0]++;
            }
        });
        timer.start();
        // A second start while running must not add a second schedule: 1000 ms still yields two
        // ticks, not twice as many.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
        // After stop, no tick arrives however far the clock moves.
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
        // The timer can be restarted after stop, giving one more tick within 500 ms.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3, ticks[0]);
    }

    @Test
    public void defaultLabelIsTheNamedStringElseTheAppName() {
        Application app = RuntimeEnvironment.getApplication();
        // An id of -1 names no string resource, so the label falls back to the app name.
        assertEquals(app.getString(R.string.app_name), DefaultLabels.getLabel(app, -1));
        assertEquals("Cancel", DefaultLabels.getLabel(app, R.string.cancel));
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        @SuppressWarnings("deprecation")
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
