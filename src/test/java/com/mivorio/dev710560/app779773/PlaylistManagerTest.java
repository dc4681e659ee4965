/*
 * Runs one instance per generated screen: it loads that screen's PlaylistManager class by name and
 * calls its onHandleIntent directly through reflection. A server on the fixed port 8099 answers
 * /feed.xml through a handler field that a test may swap. Helpers build the screen-specific action
 * intents and extras, collect only the broadcasts one call produced, and read the status the
 * manager keeps in shared preferences. The single test is one ordered script, because each step
 * relies on files saved and manager state left by the steps before it. PodcastPlaylistTest builds
 * an instance by hand to reuse these helpers.
 */
package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives each screen's playlist manager through LOAD, EXPAND, SAVE and CANCEL intents and checks
 * the broadcasts it sends and the status it stores.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions, broadcasts, extras and the preferences file all take their names from this package
     * prefix.
     */
    static final String PKG = "com.mivorio.dev710560.app779773";
    static final String EXTRA = PKG + ".PlaylistManager.extra.";
    /** Two of its three items have an enclosure. */
    static final String FEED = "<rss version=\"2.0\"><channel><title>Test cast</title>"
            + "<item><title>One</title><description>First</description>"
            + "<enclosure url=\"http://localhost:8099/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes</title></item>"
            + "<item><title>Two</title><enclosure url=\"http://localhost:8099/two.mp3\"/></item>"
            + "</channel></rss>";

    /**
     * The {0} pattern puts the screen name in each test's name, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        // Each suffix is appended to "Audio2978", giving screen names such as Audio297827 through
        // Audio297858.
        for (String n : new String[] {"27", "29", "30", "31", "33", "35", "37", "38", "39", "40", "41",
                "42", "45", "46", "47", "48", "49", "51", "52", "53", "54", "56", "57", "58"})
            screens.add(new Object[] {"Audio2978" + n});
        return screens;
    }

    private final String screen;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final, because the test replaces it with a new instance to check cancelling on a fresh
     * manager.
     */
    IntentService manager;
    private HttpServer server;
    /** Answers requests for /feed.xml; a test may replace it. */
    volatile HttpHandler feed = new HttpHandler() {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            respond(exchange, 200, FEED);
        }
    };

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // The screen name picks the generated class, for example Audio297827_PlaylistManager.
        // asSubclass fails at once if that class is not an IntentService, and create() runs its
        // onCreate.
        manager = Robolectric.buildService(Class.forName(PKG + "." + screen + "_PlaylistManager")
                .asSubclass(IntentService.class)).create().get();
        // The port is fixed because the feed's enclosure URLs and the podcast screens point at
        // localhost:8099. tearDown must stop the server, or the next instance cannot bind the
        // port.
        server = HttpServer.create(new InetSocketAddress("localhost", 8099), 0);
        // This delegates to the feed field on every request, so a handler a test assigns after
        // start takes effect. The field is volatile because the server thread reads it.
        server.createContext("/feed.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                feed.handle(exchange);
            }
        });
        server.start();
    }

    /**
     * Sends the text as UTF-8 with its exact length. An empty text gives length 0, which this
     * server API treats as a chunked body of any length, ended by close.
     */
    static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Action names follow the pattern package.screen.PlaylistManager.action.NAME, for example
     * ...Audio297827.PlaylistManager.action.LOAD.
     */
    Intent intent(String action) {
        return new Intent(PKG + "." + screen + ".PlaylistManager.action." + action);
    }

    /**
     * Passes the screen's four track arrays as resource ids. SAVE_AFTER_EXPANDING makes a
     * successful expand also save to the filename and send a second broadcast.
     */
    Intent expandIntent(String filename) {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * getIdentifier returns 0 when the screen has no array of that name.
     */
    int array(String name) {
        return app.getResources().getIdentifier(screen + "_" + name, "array", PKG);
    }

    /** Runs the intent on the manager and returns the broadcasts it sent. */
    List<Intent> handle(Intent intent) throws Exception {
        // Counting first lets the result hold only this call's broadcasts. If 3 were sent before
        // and 5 after, it returns entries 3 and 4. onHandleIntent runs on the calling thread, so
        // the broadcasts are already recorded when it returns.
        int before = shadowOf(app).getBroadcastIntents().size();
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The copy matters because subList is a view over the shadow's live list.
        return new ArrayList<Intent>(sent.subList(before, sent.size()));
    }

    String storedStatus() {
        // The manager keeps its status under the key STATUS in a preferences file named after
        // itself. null means no status was ever stored.
        return app.getSharedPreferences(PKG + "." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /** Checks one broadcast: its action suffix, then extra/value pairs. */
    void assertBroadcast(Intent sent, String broadcast, String... extras) {
        assertEquals(PKG + "." + screen + ".PlaylistManager.broadcast." + broadcast, sent.getAction());
        // Extras come in name, value pairs, and the name doubles as the assertion message. An odd
        // count runs past the end of the array.
        for (int i = 0; i < extras.length; i += 2)
            assertEquals(extras[i], extras[i + 1], sent.getStringExtra(EXTRA + extras[i]));
    }

    Intent load(String filename, long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Tracks the screen's arrays expand to: one per entry, two for the test feed. */
    int expectedTracks() {
        // For example, types {asset, podcast, url} give 1 + 2 + 1 = 4 tracks.
        int count = 0;
        for (String type : app.getResources().getStringArray(array("track_types")))
            count += "podcast".equals(type) ? 2 : 1;
        return count;
    }

    void writeFile(String name, String text) throws IOException {
        OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** The file without its header line. */
    String body(String name) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(app.openFileInput(name), "UTF-8"));
        // A saved file holds a JSON header line with the timestamp, then the whole body on the
        // second line. Only that second line is returned.
        in.readLine();
        String body = in.readLine();
        in.close();
        return body;
    }

    @Test
    public void loadsExpandsSavesAndCancels() throws Exception {
        String file = screen + "_playlist.json";
        // substring(5) drops the leading "Audio", so Audio297827 gives the id
        // Audio297827/playlist_779773_710560_297827.
        String id = screen + "/playlist_779773_710560_" + screen.substring(5);

        // Nothing is saved under this name yet, so the load reports NOT_FOUND and stores it as the
        // status.
        List<Intent> sent = handle(load(file, 86400000L));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", "STATUS", "NOT_FOUND", "FILENAME", file);
        assertEquals("NOT_FOUND", storedStatus());

        // The activity's empty list, as a saved file, becomes the manager's current playlist.
        new Playlist.PlaylistStore(new Playlist.PlaylistExpander(id, "Title").build()).save(app, file);
        // A day's maximum age easily covers a file saved a moment ago, so it loads as FRESH.
        sent = handle(load(file, 86400000L));
        assertBroadcast(sent.get(0), "PLAYLIST_LOADED", "FILENAME", file);
        assertEquals("FRESH", storedStatus());

        // The expand broadcast comes before the save broadcast, and the saved file holds the fully
        // expanded track count.
        sent = handle(expandIntent(file));
        assertEquals(2, sent.size());
        assertBroadcast(sent.get(0), "PLAYLIST_EXPANDED", "PLAYLIST_ID", id);
        assertBroadcast(sent.get(1), "PLAYLIST_SAVED", "FILENAME", file);
        assertEquals("SAVED", storedStatus());
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, file);
        Playlist saved = store.getPlaylist(app);
        assertEquals(id, saved.id);
        assertEquals(expectedTracks(), saved.size());

        // SAVE writes the manager's current playlist to any file it is given.
        sent = handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
        assertBroadcast(sent.get(0), "PLAYLIST_SAVED", "FILENAME", "copy.json");
        // An empty filename cannot be written, so the save fails with ERROR_SAVING.
        sent = handle(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertBroadcast(sent.get(0), "ERROR", "STATUS", "ERROR_SAVING");

        // Rewrites the header with a timestamp two seconds old and keeps the body. Against a 1000
        // ms maximum age, the file's age of about 2000 ms makes it STALE.
        writeFile(file, "{\"timestamp\":" + (System.currentTimeMillis() - 2000L) + "}\n" + body(file));
        sent = handle(load(file, 1000L));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", "STATUS", "STALE");
        assertEquals("STALE", storedStatus());

        // The header is valid, but the body stops inside the JSON, so the load fails as
        // ERROR_LOADING.
        writeFile("broken.json", "{\"timestamp\":0}\n{\"items\":");
        sent = handle(load("broken.json", 0L));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", "STATUS", "ERROR_LOADING");
        // A file without a header fails without an exception, and the load is over all the same.
        writeFile("empty.json", "");
        sent = handle(load("empty.json", 0L));
        assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", "STATUS", "ERROR_LOADING");
        assertEquals("ERROR_LOADING", storedStatus());

        // The cancel goes in through onStartCommand. The test shows it makes both the next load
        // and the next expand end as cancelled, and that state carries over from one call to the
        // next.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        sent = handle(load(file, 0L));
        assertBroadcast(sent.get(0), "ERROR", "STATUS", "CANCELLED_LOADING", "FILENAME", file);
        sent = handle(expandIntent(file));
        assertBroadcast(sent.get(0), "ERROR", "STATUS", "CANCELLED_EXPANDING", "PLAYLIST_ID", id);
        assertEquals("CANCELLED_EXPANDING", storedStatus());

        // A new manager told to cancel before it expands reports the cancel alone.
        manager = Robolectric.buildService(manager.getClass()).create().get();
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        sent = handle(expandIntent(file));
        // Only the cancel is reported: no expanded or saved broadcast follows.
        assertEquals(1, sent.size());
        assertBroadcast(sent.get(0), "ERROR", "STATUS", "CANCELLED_EXPANDING", "PLAYLIST_ID", id);
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }
}
