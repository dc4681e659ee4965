/*
 * Tests feed expansion on the Audio297829 screen, which lists a podcast. It builds a
 * PlaylistManagerTest by hand for that screen to reuse its manager, feed server and helpers, and
 * calls that class's setUp and tearDown itself. Before each test it seeds the manager with an
 * empty playlist under ID, so an expand reports that id. One test checks the saved episodes and a
 * failed feed. The other holds the feed response open with two latches, so a cancel lands while
 * the fetch is in progress.
 */
package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Audio297829 lists a podcast feed, which its playlist manager fetches from localhost:8099 when
 * expanding.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastPlaylistTest {

    static final String ID = "Audio297829/playlist_779773_710560_297829";
    private PlaylistManagerTest screen;

    @Before
    public void setUp() throws Exception {
        // The runner does not manage this instance, so its setUp here and its tearDown below must
        // be called explicitly.
        screen = new PlaylistManagerTest("Audio297829");
        screen.setUp();
        // The manager's current playlist is the activity's empty list.
        new Playlist.PlaylistStore(new Playlist.PlaylistExpander(ID, "Podcast").build()).save(screen.app, "seed.json");
        // Loading the seed gives the manager a current playlist, and expand builds on it.
        screen.handle(screen.load("seed.json", 0L));
    }

    @After
    public void tearDown() {
        screen.tearDown();
    }

    Playlist saved(String file) throws IOException {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(screen.app, file);
        return store.getPlaylist(screen.app);
    }

    @Test
    public void expandsTheFeedEpisodesAndFailsWithoutTheFeed() throws Exception {
        screen.handle(screen.expandIntent("expanded.json"));
        // The expand saved to expanded.json, and reading that file back shows what the manager
        // built.
        Playlist playlist = saved("expanded.json");
        assertEquals("Audio297829", playlist.folder);
        // The feed's two items with an enclosure become tracks 3 and 4. The Notes item has none
        // and adds no track.
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        AudioItem episode = playlist.getItem(3);
        assertEquals("http://localhost:8099/one.mp3", episode.uri);
        assertEquals("One", episode.title);
        assertEquals("First", episode.description);
        // The episode's album comes from the feed's channel title.
        assertEquals("Test cast", episode.album);
        assertTrue(episode.isDownloadable());
        assertEquals("http://localhost:8099/two.mp3", playlist.getUri(4));

        // A 404 for the feed makes the expand fail. Even though save-after-expanding is set, a
        // single ERROR broadcast goes out and no file is written.
        screen.feed = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                PlaylistManagerTest.respond(exchange, 404, "");
            }
        };
        List<Intent> sent = screen.handle(screen.expandIntent("failed.json"));
        assertEquals(1, sent.size());
        screen.assertBroadcast(sent.get(0), "ERROR", "STATUS", "ERROR_EXPANDING", "PLAYLIST_ID", ID);
        assertEquals("ERROR_EXPANDING", screen.storedStatus());
        assertFalse(screen.app.getFileStreamPath("failed.json").exists());
    }

    @Test
    public void aCancelWhileTheFeedIsFetchedWins() throws Exception {
        // fetching tells the test that the manager's request has reached the server. cancelled
        // holds the response back until the cancel has been sent, so the cancel always arrives
        // during the fetch. The 5-second waits keep a failing test from hanging.
        final CountDownLatch fetching = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        screen.feed = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                fetching.countDown();
                try {
                    cancelled.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                PlaylistManagerTest.respond(exchange, 200, PlaylistManagerTest.FEED);
            }
        };
        final AtomicReference<List<Intent>> sent = new AtomicReference<List<Intent>>();
        // The expand runs on its own thread because handle blocks until the feed answers, and the
        // test thread has to send the cancel meanwhile.
        Thread worker = new Thread() {
            @Override
            public void run() {
                try {
                    sent.set(screen.handle(screen.expandIntent("expanded.json")));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        worker.start();
        assertTrue(fetching.await(5, TimeUnit.SECONDS));
        screen.manager.onStartCommand(screen.intent("CANCEL"), 0, 1);
        cancelled.countDown();
        // If the worker has not finished within the timeout, sent stays null and the next line
        // fails.
        worker.join(5000);

        // The full feed still arrives after the cancel, yet the expand reports only the
        // cancellation and leaves no saved file.
        screen.assertBroadcast(sent.get().get(0), "ERROR", "STATUS", "CANCELLED_EXPANDING", "PLAYLIST_ID", ID);
        assertEquals(1, sent.get().size());
        assertEquals("CANCELLED_EXPANDING", screen.storedStatus());
        assertFalse(screen.app.getFileStreamPath("expanded.json").exists());
    }
}
