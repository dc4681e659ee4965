package com.mivorio.dev710560.app779773;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/**
 * Track info of Audio297835 and Audio297858, whose info dialog ends with the track's location:
 * 35 shows the file's title tag under its own heading; both show the title and uri when an asset
 * cannot be opened, and toast when the progress dialog is prepared with nothing pending.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoLocationTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio2978{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"35", "Tagged tone"}, {"58", null}});
    }

    private final String number;
    private final String titleSection;
    private ScreenDriver driver;

    public TrackInfoLocationTest(String number, String titleSection) {
        this.number = number;
        this.titleSection = titleSection;
    }

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private String text(Dialog info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheLocationAndFallsBackToIt() throws Exception {
        driver.tagAsset("Audio2978" + number + "/tone1.wav", METADATA_KEY_TITLE, "Tagged tone");
        Activity screen = driver.open(number);
        driver.chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Low tone", text(info, R.id.title_text));
        assertEquals(screen.getString(R.string.track_info_location), text(info, R.id.description_heading));
        assertEquals("tone1.wav", text(info, R.id.description_text));
        if (titleSection != null) {
            assertEquals(screen.getString(R.string.track_info_title), text(info, R.id.year_heading));
            assertEquals(titleSection, text(info, R.id.year_text));
        } else {
            assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        }
        // Robolectric prepares a managed dialog only when it creates it, so the next info needs a
        // new one.
        screen.removeDialog(2);

        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's removeDialog forgets a managed dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // The bound service shares the screen's playlist; its assets now point at a missing folder.
        driver.service.getPlaylist().folder = "missing";
        driver.chooseFromContextMenu(1, R.string.audio_context_menu_track_info);
        info = shadowOf(screen).getDialogById(2);
        assertEquals("High tone", text(info, R.id.title_text));
        assertEquals("tone2.wav", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }
}
