package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

/**
 * Track info for an asset that cannot be opened: most screens fall back to the info dialog with
 * the item's title and description; Audio297829, Audio297842, Audio297845 and Audio297851 only
 * close the progress dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoFallbackTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio2978{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"27", true}, {"29", false}, {"30", true}, {"31", true}, {"33", true}, {"37", true}, {"38", true}, {"39", true}, {"40", false}, {"41", true},
                {"42", false}, {"45", false}, {"47", true}, {"48", true}, {"49", true}, {"51", false}, {"52", true}, {"53", true}, {"54", true}, {"56", true}, {"57", true}});
    }

    private final String number;
    private final boolean fallsBack;
    private ScreenDriver driver;

    public TrackInfoFallbackTest(String number, boolean fallsBack) {
        this.number = number;
        this.fallsBack = fallsBack;
    }

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void anAssetThatCannotBeOpened() throws Exception {
        Activity screen = driver.open(number);
        driver.tapRow(0);
        // The service shares the screen's playlist; its assets now point at a missing folder.
        driver.service.getPlaylist().folder = "missing";
        driver.chooseFromContextMenu(0, R.string.audio_context_menu_track_info);

        // Robolectric's removeDialog forgets a managed dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = shadowOf(screen).getDialogById(2);
        if (fallsBack) {
            assertTrue(info.isShowing());
            assertEquals("Low tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals("A short low tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        } else {
            assertNull(info);
        }
    }
}
