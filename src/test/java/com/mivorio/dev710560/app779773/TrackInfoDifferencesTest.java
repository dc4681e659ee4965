/*
 * Each test gets a new ScreenDriver; info opens the track-info context item for a row and returns
 * the info dialog (id 2), which must be showing, and text reads one of its TextViews. The first
 * test changes the server's statusPage and reads its statusRequests counter to see how often the
 * screen asked. The second registers five tags for one asset before opening the screen and checks
 * the formatted line.
 */
package com.mivorio.dev710560.app779773;

import static android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_SAMPLERATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Track info where screens differ: on Audio297827 a stream server that answers no status page is
 * not asked again; Audio297829 shows a file's own title and its length, format, bitrate and sample
 * rate.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDifferencesTest {

    private ScreenDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private Dialog info(int position) throws Exception {
        driver.chooseFromContextMenu(position, R.string.audio_context_menu_track_info);
        Dialog info = shadowOf(driver.screen).getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void doesNotAskAServerWithoutAStatusPageAgain() throws Exception {
        // Set before open, so the first status request already gets a body with no status data.
        driver.statusPage = "<html><body>not a status page</body></html>";
        driver.open("27");
        assertEquals("Live stream", text(info(2), R.id.title_text));
        // Exactly one request reached /7.html.
        assertEquals(1, driver.statusRequests);

        // With a valid page in place, a second request would now be answered, but the count stays
        // at 1, so the screen did not ask again.
        driver.statusPage = ScreenDriver.STATUS_PAGE;
        assertEquals("Live stream", text(info(2), R.id.title_text));
        assertEquals(1, driver.statusRequests);
    }

    @Test
    public void showsTheTitleAndFormatOfAFile() throws Exception {
        String tone = "Audio297829/tone1.wav";
        // All five tags are registered before open, so they are in place when the screen reads the
        // file.
        driver.tagAsset(tone, METADATA_KEY_TITLE, "Tagged tone");
        driver.tagAsset(tone, METADATA_KEY_DURATION, "1000");
        driver.tagAsset(tone, METADATA_KEY_MIMETYPE, "audio/x-wav");
        driver.tagAsset(tone, METADATA_KEY_BITRATE, "705600");
        driver.tagAsset(tone, METADATA_KEY_SAMPLERATE, "44100");
        driver.open("29");
        Dialog info = info(0);
        assertEquals("Tagged tone", text(info, R.id.title_text));
        // The four values are joined with ", ". A bitrate of 705600 bits per second shows as 705
        // kbps, so the fraction is dropped: 705600 / 1000 = 705.6, shown as 705.
        assertEquals("1000, audio/x-wav, Bitrate: 705 kbps, 44100", text(info, R.id.shoutcast_text));
    }
}
