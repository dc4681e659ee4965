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
 * Track-info branches of Audio297851 and Audio297856 that differ from the other screens: 51 titles
 * the info with the file's own title tag; 56 toasts when an asset cannot be opened and when the
 * progress dialog is prepared with no track pending (as after a restore).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoOwnBranchesTest {

    private ScreenDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void the51InfoTakesTheFilesTitleTag() throws Exception {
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

        ShadowToast.reset();
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's removeDialog forgets a managed dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("No URI specified for fetching metadata", ShadowToast.getTextOfLatestToast());
    }
}
