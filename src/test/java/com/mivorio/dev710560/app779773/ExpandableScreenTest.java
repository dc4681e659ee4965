package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Audio297829's list holds a podcast, so it is expanded through its playlist manager: the feed's
 * episodes join the list, the refresh item spins while it expands, and the saved list comes back
 * on the next start without the feed. Audio297827's list cannot be expanded and has no refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpandableScreenTest {

    private ScreenDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private Menu menu() {
        return ((Toolbar) driver.screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void expandsThePodcastRefreshesWithASpinnerAndLoadsTheSavedListNextTime() throws Exception {
        driver.open("29");
        assertEquals(Arrays.asList("Low tone", "High tone", "Episode"), driver.rows());

        MenuItem refresh = menu().findItem(R.id.refresh);
        driver.screen.onOptionsItemSelected(refresh);
        assertTrue("spins while expanding", refresh.isActionViewExpanded());
        driver.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Low tone", "High tone", "Episode"), driver.rows());

        driver.close();
        driver.reopen();
        assertEquals(Arrays.asList("Low tone", "High tone", "Episode"), driver.rows());
    }

    @Test
    public void aListThatCannotExpandHasNoRefresh() throws Exception {
        driver.open("27");
        assertNull(menu().findItem(R.id.refresh));
    }
}
