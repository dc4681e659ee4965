/*
 * Tests a service that copies a playlist's audio asset into a public sound folder, adds it to the
 * media store, and makes it the default sound of one type, or else sends an error broadcast.
 * Before each test, setUp puts a fake provider under the MediaStore authority, registers a
 * receiver that collects the service's two result actions, and builds the playlist from resource
 * arrays. Then setSound runs the service on the test thread and idles the main looper. The tests
 * check the collected broadcasts, the copied file, the provider's rows and the default sound uri.
 */
package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    static final String SERVICE = "com.mivorio.dev710560.app779773.SetRingtoneService.";

    /** Stands in for the system media store: keeps the rows, and every row is audio. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are kept in insertion order, so row i belongs to the i-th setSound call in a test.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids come from the row count, so they start at 1: the first insert gets id 1, and the
            // third insert (the alarm in the loop below) gets id 3.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // The same type is returned whatever uri is asked about.
            return "audio/x-wav";
        }

        /**
         * Delete and update report zero rows changed and query returns null, so only insert
         * changes what the tests see.
         */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time and fills in
     * delivery order.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    MediaStoreProvider mediaStore;
    Playlist playlist;

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY sends the service's resolver calls on MediaStore
        // uris to this provider, not to Robolectric's default one.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent is matched only if each of its categories is in the filter; intents with no
        // category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // In this playlist, item 1 is the "High tone" file tone2.wav and item 2 is a live stream,
        // as the two tests below expect.
        playlist = new Playlist.PlaylistExpander("Audio297827/playlist_test", "Tones").addTracks(app,
                R.array.Audio297827_track_files, R.array.Audio297827_track_titles,
                R.array.Audio297827_track_descriptions, R.array.Audio297827_track_types).build();
    }

    /**
     * item is a playlist index and type is a RingtoneManager TYPE_ constant. Each call adds at
     * most one broadcast and one provider row.
     */
    void setSound(int item, int type) {
        // as the activities start it
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", playlist.getItem(item));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        // handleIntent runs onHandleIntent on the test thread, so the copy and the insert have
        // finished when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // The broadcasts are handed out through the main looper; without idling, the receiver has
        // not run yet and broadcasts stays empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachSoundTypeFromAnAsset() throws IOException {
        byte[] tone = app.getAssets().open("Audio297827/tone2.wav").readAllBytes();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        // Each pass adds exactly one broadcast and one row, so index i picks the result of the
        // i-th type both in broadcasts and in rows.
        for (int i = 0; i < types.length; i++) {
            setSound(1, types[i]);
            assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(i).getAction());

            File copy = new File(Environment.getExternalStoragePublicDirectory(directories[i]), "tone2.wav");
            assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));
            ContentValues row = mediaStore.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("High tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            // Only the flag that matches this type is true: for the alarm (i = 2), IS_RINGTONE and
            // IS_NOTIFICATION are false and IS_ALARM is true.
            for (int f = 0; f < flags.length; f++)
                assertEquals(f == i, row.getAsBoolean(flags[f]));

            // The id is i + 1 because the provider numbers its rows from 1.
            Uri expected = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
            assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void refusesALiveStream() {
        setSound(2, RingtoneManager.TYPE_ALARM);
        assertEquals(1, broadcasts.size());
        assertEquals(SERVICE + "ERROR", broadcasts.get(0).getAction());
        assertEquals("A live stream cannot be set as the alarm sound",
                broadcasts.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        // The error comes before anything is written, so no row was inserted.
        assertTrue(mediaStore.rows.isEmpty());
    }

}
