package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private ListView launch(Activity000[] out) {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivorio.dev710560.app779773");
        out[0] = (Activity000) Robolectric.buildActivity(Activity000.class, main).setup().get();
        return (ListView) out[0].findViewById(android.R.id.list);
    }

    @Test
    public void listsEveryEntryByTitle() {
        Activity000[] launcher = new Activity000[1];
        ListView list = launch(launcher);
        assertEquals(27, list.getAdapter().getCount());
        assertEquals("Audio 297827", list.getAdapter().getItem(0));
        assertEquals("Market 241719", list.getAdapter().getItem(26));
    }
}
