/*
 * Checks the two background metadata readers, FileMetadataTask for paths and URLs and
 * AssetMetadataTask for asset descriptors, against tags registered in Robolectric's
 * ShadowMediaMetadataRetriever. setUp swaps the AsyncTask executor for one that runs work inline,
 * so execute finishes the background part at once and only the result delivery waits on the main
 * looper. Each read therefore idles that looper so the listener fires. Every delivered TrackInfo
 * lands in the shared results list, which readFile reads from its end, so the tests rely on
 * deliveries arriving in call order.
 */
package com.mivorio.dev710560.app779773;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Collects each delivered TrackInfo in arrival order. JUnit makes a new instance for every
     * test method, so each test starts with an empty list.
     */
    private final List<TrackInfo> results = new ArrayList<>();
    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    @Before
    public void setUp() {
        // Runs doInBackground on the calling thread. The result is still posted to the paused main
        // looper, which is why every test must idle that looper before it reads results.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    private TrackInfo readFile(String uri) {
        new FileMetadataTask(listener).execute(uri);
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the newest entry rather than the first because one test reads several files in a
        // row. If the task delivered nothing, size() - 1 is -1 and get throws.
        return results.get(results.size() - 1);
    }

    @Test
    public void fileTaskReadsTagsOfPathsAndUrls() {
        String path = "/sdcard/Music/song.mp3";
        // Metadata is keyed by data source, so this path must match the string later passed to
        // execute exactly.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUMARTIST, "Album Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "61000");
        String url = "http://localhost:8099/podcast/episode.mp3";
        // The URL carries only an album artist tag. The later check that artist is "Host" shows
        // the task falls back to the album artist when no artist tag exists.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUMARTIST, "Host");
        String broken = "/sdcard/Music/broken.mp3";
        // Reading this path throws, and the task turns that into TrackInfo.empty(). assertSame
        // then requires that very shared instance, so returning a fresh empty object would fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("bad file"));

        TrackInfo tagged = readFile(path);
        assertEquals("Song", tagged.title);
        assertEquals("Artist", tagged.artist);
        assertEquals("Album", tagged.album);
        assertEquals("1999", tagged.year);
        assertEquals("Jazz", tagged.genre);
        // Duration stays the raw millisecond string, "61000", not a formatted time.
        assertEquals("61000", tagged.duration);

        TrackInfo remote = readFile(url);
        assertEquals("Host", remote.artist);
        assertNull(remote.title);
        assertNull(remote.album);

        assertSame(TrackInfo.empty(), readFile(broken));
    }

    @Test
    public void assetTaskFallsBackToTheAlbumArtist() throws IOException {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio297827/tone1.wav");
        // The task opens the descriptor's file at its offset, so the data source is registered so.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUMARTIST, "Band");

        new AssetMetadataTask(listener).execute(afd);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one delivery is expected, so the asset task reports once per execute.
        assertEquals(1, results.size());
        assertEquals("Tone", results.get(0).title);
        assertEquals("Band", results.get(0).artist);
    }

    @Test
    public void cancelledTasksReportNothing() throws IOException {
        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
        assetTask.execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio297827/tone2.wav"));
        // By now execute has already run the background work inline. What is tested is that a
        // cancelled task's posted result is dropped, not that its work is skipped.
        assetTask.cancel(true);
        FileMetadataTask fileTask = new FileMetadataTask(listener);
        fileTask.execute("/sdcard/Music/other.mp3");
        fileTask.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, results.size());
    }
}
