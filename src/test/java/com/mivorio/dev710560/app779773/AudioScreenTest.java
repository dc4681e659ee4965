/*
 * Runs one set of Robolectric tests against each numbered audio screen, with the parameterized
 * runner building one test instance per suffix. Each test gets a fresh ScreenDriver in setUp,
 * which opens the screen for that suffix, and closes it in tearDown. Tests act through the driver
 * by tapping rows, clicking views, choosing context-menu entries and running services, then check
 * the activity's views, dialogs, menus, toasts and started intents. Timed behaviour, such as the
 * blinking time, is stepped by idling the paused main looper by hand.
 */
package com.mivorio.dev710560.app779773;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * What every audio screen offers, opened from the launcher: its list, playing and pausing through
 * AudioService, repeat and shuffle, track info for an asset and for its live stream (the SHOUTcast
 * server's status), share, Up, and its podcast expanded through its own playlist manager: the
 * feed's episodes join the list, the refresh item spins while it expands, and the saved list comes
 * back on the next start without the feed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * Each row becomes one constructor argument, and {0} puts it after "Audio2978" in the run's
     * name, so the run for "27" is reported as Audio297827.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio2978{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"27"}, {"29"}, {"30"}, {"31"}, {"33"}, {"35"}, {"37"}, {"38"}, {"39"}, {"40"}, {"41"}, {"42"}, {"45"}, {"46"}, {"47"}, {"48"}, {"49"}, {"51"}, {"52"}, {"53"}, {"54"}, {"56"}, {"57"}, {"58"}});
    }

    /**
     * The screen suffix for this instance; it picks the screen to open and builds resource names
     * and asset paths such as "Audio2978" + number + "/tone1.wav".
     */
    private final String number;
    /**
     * Replaced before every test; tests read its controller, screen and service, and one test
     * reassigns the controller and screen after recreating the activity.
     */
    private ScreenDriver driver;

    public AudioScreenTest(String number) {
        this.number = number;
    }

    @Before
    public void setUp() throws Exception {
        // A new driver per test keeps one test's screen, service and saved state from reaching the
        // next.
        driver = new ScreenDriver();
    }

    @After
    public void tearDown() {
        // Runs after failing tests too, as JUnit always calls @After methods.
        driver.close();
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView, and
     * findViewById gives null, so a NullPointerException, if the id is not in the layout.
     */
    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Whether the current time changes its visibility within two blink ticks. */
    private static boolean blinks(Activity screen) {
        // Records the starting visibility, then advances the looper clock by 500 ms twice, one
        // second in all. It checks after each tick rather than only at the end, so a time that
        // hides and shows again within that second still counts as a change.
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        boolean changed = false;
        for (int tick = 0; tick < 2; tick++) {
            // idleFor runs every task posted to the main looper that falls due within the next 500
            // ms of its clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            changed |= time.getVisibility() != before;
        }
        return changed;
    }

    @Test
    public void listsItsTracksAndGoesUpToTheLauncher() throws Exception {
        Activity screen = driver.open(number);
        // The expected row count comes from the screen's own string array, looked up by the name
        // "Audio2978<number>_track_titles"; if no such array exists getIdentifier returns 0 and
        // getStringArray throws Resources.NotFoundException.
        String[] titles = screen.getResources().getStringArray(screen.getResources()
                .getIdentifier("Audio2978" + number + "_track_titles", "array", screen.getPackageName()));
        assertEquals(titles.length, driver.rows().size());
        // Only the first two rows are checked by title, as these two tones head the list of every
        // screen.
        assertEquals(Arrays.asList("Low tone", "High tone"), driver.rows().subList(0, 2));
        ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
        // The title puts a space before the number, unlike the resource prefix: for "27" it is
        // "Audio 297827".
        assertEquals("Audio 2978" + number, bar.getTitle());
        assertEquals("Audio", com.flurry.android.a.lastParameters("page_view").get("activity_type"));

        // DISPLAY_HOME_AS_UP is one bit in the options mask, so the test masks it out instead of
        // comparing the whole value.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // A RoboMenuItem with android.R.id.home stands for a press on Up; the handler must report
        // it handled, start Activity000 and finish the screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playsAndPausesATrackThroughTheBoundService() throws Exception {
        Activity screen = driver.open(number);
        // Row 1 is the second row, "High tone", so the service's current item, the title view and
        // the play/pause pair are all checked against that track.
        driver.tapRow(1);
        assertTrue(driver.service.isPlaying());
        assertEquals("High tone", driver.service.getCurrentItem().title);
        assertEquals("High tone", text(screen, R.id.track_title));
        // While playing, pause is shown and play is gone; after a pause the two swap.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        driver.click(R.id.pause);
        assertTrue(driver.service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertTrue("the time blinks while paused", blinks(screen));

        driver.click(R.id.play);
        assertTrue(driver.service.isPlaying());
        assertEquals("High tone", driver.service.getCurrentItem().title);
        assertFalse("the time stays while playing", blinks(screen));
    }

    @Test
    public void cyclesRepeatAndShuffleAndRemembersThem() throws Exception {
        Activity screen = driver.open(number);
        // Four clicks run through single, all and off, then wrap back to single; the latest toast
        // is read after each click so every step of the cycle is checked in order.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off,
                R.string.repeating_current_song};
        for (int toast : toasts) {
            driver.click(R.id.indicator_repeat);
            assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        driver.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // Reopening shows whether the two modes outlived the screen. Both menu callbacks run, as
        // the platform calls them before a menu is shown, so check marks set in either one are
        // seen.
        screen = driver.reopen();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void showsTheTagsOfAnAssetAndSharesATrack() throws Exception {
        // The tags are set before the screen opens so they are in place when the screen reads
        // tone1.wav, the asset behind row 0.
        driver.tagAsset("Audio2978" + number + "/tone1.wav", METADATA_KEY_ARTIST, "Test Artist");
        driver.tagAsset("Audio2978" + number + "/tone1.wav", METADATA_KEY_ALBUM, "Test Album");
        driver.tagAsset("Audio2978" + number + "/tone1.wav", METADATA_KEY_GENRE, "Test Genre");
        Activity screen = driver.open(number);
        driver.chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        // Dialog id 2 is where every screen shows track info, both here and for the stream.
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Low tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Test Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Test Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        if (number.equals("37") || number.equals("48")) {
            // These two show the genre in the year section, under its own heading.
            assertEquals(screen.getString(R.string.track_info_genre), ((TextView) info.findViewById(R.id.year_heading)).getText().toString());
            assertEquals("Test Genre", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        } else
            assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());

        // Sharing row 1 sends ACTION_SEND whose text is the listening_to string formatted with the
        // title "High tone".
        driver.chooseFromContextMenu(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "High tone"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void survivesARecreationWhileFetchingTrackInfoAndLoadingItsList() throws Exception {
        Activity screen = driver.open(number);
        // A no-op executor leaves the task started by track info queued and never run, so the
        // progress dialog with id 3 stays showing. The executor is then set to run tasks at once,
        // so the recreated screen's work completes synchronously.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        driver.chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Android keeps the showing progress dialog in the saved state (Robolectric's showDialog
        // does not), and the new instance restores it before its manager has loaded the list.
        Bundle state = new Bundle();
        // The old instance saves its state first, then goes through pause, stop and destroy in the
        // order a real recreation uses.
        driver.controller.saveInstanceState(state).pause().stop().destroy();
        Bundle dialogs = new Bundle();
        // The bundle uses the keys Activity itself writes: the list of saved dialog ids and, for
        // each id, a bundle under "android:dialog_<id>".
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", shadowOf(screen).getDialogById(3).onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        // The saved state is passed to create, restoreInstanceState and postCreate, as a
        // recreation does, so the restored progress dialog appears before the list loads.
        driver.controller = Robolectric.buildActivity(screen.getClass(), screen.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
        // Both driver fields must point at the new instance, or later driver calls would act on
        // the destroyed one.
        screen = driver.screen = driver.controller.get();
        // Running the services lets the manager finish, and the list must reach all four rows even
        // though the dialog was restored first.
        driver.runServices();
        assertEquals(Arrays.asList("Low tone", "High tone", "Live stream", "Episode"), driver.rows());
    }

    @Test
    public void showsTheServerStatusOfItsStream() throws Exception {
        Activity screen = driver.open(number);
        driver.chooseFromContextMenu(2, R.string.audio_context_menu_track_info);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        // The expected texts join their lines with the JVM's own line separator, so the comparison
        // holds on any platform.
        String nl = System.getProperty("line.separator");
        // Row 2 is the live stream; its title is followed by a blank line, then the song the
        // server reports as now playing.
        assertEquals("Live stream" + nl + nl + "Artist - Song", text(info, R.id.title_text));
        assertEquals("Server is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 9" + nl
                + "Max listeners: 50" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        // Screens whose last section is the location show the stream's address there.
        boolean location = text(info, R.id.description_heading).equals(screen.getString(R.string.track_info_location));
        // When the heading is the location string, the text must be the stream's URL; otherwise it
        // must be the description "A SHOUTcast stream".
        assertEquals(location ? "http://localhost:8099/" : "A SHOUTcast stream", text(info, R.id.description_text));
        // A stream has no artist tag, so its artist line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void expandsItsPodcastRefreshesWithASpinnerAndLoadsTheSavedListNextTime() throws Exception {
        Activity screen = driver.open(number);
        // The list after opening is the two tones, the live stream and the one episode of the
        // feed.
        List<String> expanded = Arrays.asList("Low tone", "High tone", "Live stream", "Episode");
        assertEquals(expanded, driver.rows());

        // The refresh item is looked up on the toolbar's own menu, where the screen puts it.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // An expanded action view is the spinner; it must be expanded before the services run and
        // collapsed once they have.
        assertTrue("spins while expanding", refresh.isActionViewExpanded());
        driver.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(expanded, driver.rows());

        // Closing before reopening makes the second start a fresh one, so the rows can only come
        // from what the first run saved.
        driver.close();
        driver.reopen();
        assertEquals(expanded, driver.rows());
    }
}
