/*
 * Each test gets a new ScreenDriver, which supplies the bound service and the local server, and
 * closes it afterwards. Dialog id 3 is the progress dialog and id 2 is the info dialog.
 * showProgressWithNothingPending shows dialog 3 when no track info was asked for, idles so the
 * screen can respond, and checks that dialog 3 is gone. An asset that cannot be opened is
 * simulated by pointing the service's shared playlist at a missing folder before asking for track
 * info.
 */
package com.mivorio.dev710560.app779773;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Track-info branches of Audio297841, 42, 46, 51 and 56 that differ from the other screens: the
 * progress dialog prepared with no track pending (as after a restore), what shows when an asset
 * cannot be opened (42 and 56: a toast; 46: the title and uri), and 51's title from the file's tag.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoBranchesTest {

    /**
     * The driver holds port 8099, so tearDown must close it before the next test builds one.
     */
    private ScreenDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    /**
     * Works only while no track-info request is in progress, for example right after open or after
     * an earlier info dialog has been dismissed.
     */
    private void showProgressWithNothingPending(Activity screen) {
        // The progress dialog is created and prepared here; idling runs whatever the screen posts
        // in response, such as a toast or showing another dialog.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's removeDialog forgets a managed dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void nothingPendingIn41ShowsTheLastInfoAgain() throws Exception {
        Activity screen = driver.open("41");
        driver.chooseFromContextMenu(1, R.string.audio_context_menu_track_info);
        // Asking for info on row 1 leaves "High tone" in this dialog; the next steps show that 41
        // shows this same dialog again.
        Dialog info = shadowOf(screen).getDialogById(2);
        info.dismiss();
        showProgressWithNothingPending(screen);
        assertTrue(info.isShowing());
        assertEquals("High tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void nothingPendingOrAMissingAssetIn42ClosesWithAToast() throws Exception {
        Activity screen = driver.open("42");
        // The same message is expected for both cases in this test.
        String toast = screen.getString(R.string.error_could_not_get_selected_item);
        showProgressWithNothingPending(screen);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());

        // Without the reset, the toast from the first half would also pass the check for the
        // missing asset.
        ShadowToast.reset();
        // The bound service shares the screen's playlist; its assets now point at a missing folder.
        driver.service.getPlaylist().folder = "missing";
        driver.chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        // Both dialog lookups return null, so neither dialog is held by the screen.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingPendingIn46ToastsAndAMissingAssetShowsItsUri() throws Exception {
        Activity screen = driver.open("46");
        showProgressWithNothingPending(screen);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        driver.service.getPlaylist().folder = "missing";
        driver.chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Low tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Without an openable asset, 46 puts the file name in the description field, where the
        // item's description would go.
        assertEquals("tone1.wav", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void the51InfoTakesTheFilesTitleTag() throws Exception {
        // The tag is found by the asset's offset (see ScreenDriver), so it must be registered
        // before the screen reads the file.
        driver.tagAsset("Audio297851/tone1.wav", METADATA_KEY_TITLE, "Tagged tone");
        Activity screen = driver.open("51");
        driver.chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Tagged tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void a56MissingAssetOrNothingPendingToasts() throws Exception {
        Activity screen = driver.open("56");
        driver.tapRow(0);
        // The bound service shares the screen's playlist; its assets now point at a missing folder.
        driver.service.getPlaylist().folder = "missing";
        driver.chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.no_track_metadata), ShadowToast.getTextOfLatestToast());

        // The reset makes sure the next check sees only the toast from the nothing-pending case,
        // which has a different message.
        ShadowToast.reset();
        showProgressWithNothingPending(screen);
        assertEquals("No URI specified for fetching metadata", ShadowToast.getTextOfLatestToast());
    }
}
