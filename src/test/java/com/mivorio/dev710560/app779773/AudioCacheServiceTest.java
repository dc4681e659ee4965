/*
 * Robolectric tests that run AudioCacheService on the main looper against a local HttpServer on a
 * free port. Every path returns 40,000 numbered bytes, typed text/html for paths ending in .html
 * and audio/wav otherwise. Paths under /slow send half the bytes and then wait for release. The
 * service only records the services it starts: next() takes them in order and checks their class,
 * and download(), load() and the save step call each one's onHandleIntent directly and then drain
 * the main looper so the results reach the cache. Outcomes are checked through the cache's
 * getters, the files on disk and the recorded broadcasts.
 */
package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev710560.app779773.CacheItem.CacheItemState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService with its DOWNLOAD and DELETE intents and cancelDownload against a local
 * server. The services it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader) are run from
 * the intents it recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action, broadcast and extra name used here.
     */
    static final String PKG = "com.mivorio.dev710560.app779773.";
    /**
     * Index name given to requestCacheFile; the second service in the first test loads the index
     * the first one saved under it.
     */
    static final String INDEX = "Audio297827_cache.dat";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled with i mod 256, so comparing the whole array catches a missing or shifted half.
     */
    final byte[] body = new byte[40000];
    /**
     * requested is counted down once the slow half has been sent, and release lets the handler
     * send the rest.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so any work the service hands to them is done
        // before the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) i;
        // Port 0 makes the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // The content type is what the service judges: the second test expects the .html
                // page to be refused.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
                // The announced length is always the full body, including on the slow path.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                if (path.startsWith("/slow")) {
                    // Half the body, then wait until the test has cancelled.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    requested.countDown();
                    try {
                        // Waits at most 10 seconds, and tearDown counts release down too, so the
                        // handler never hangs past the test.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    out.write(body, body.length / 2, body.length / 2);
                } else {
                    out.write(body);
                }
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    static void send(AudioCacheService service, String action, String uri) {
        // Flags 0 and start id 1 are passed straight to onStartCommand; the idle that follows
        // applies what the service posted to the main looper.
        service.onStartCommand(new Intent(PKG + "AudioCache.action." + action)
                .putExtra(PKG + "extra.FROM_URI", uri), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service the app started; it must be of the given class. */
    Intent next(Class<?> type) {
        // Each call removes the intent it returns, so successive calls walk the started services
        // in order, and a call returns null once none are left.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    void download() {
        Intent intent = next(FileDownloader.class);
        // Runs the download on the test thread to its end; the idle then delivers the results it
        // posted.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void load() {
        Intent intent = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last broadcast with this action, or null. */
    Intent broadcast(String action) {
        Intent found = null;
        // The loop keeps overwriting found, so the last matching broadcast wins over earlier ones
        // with the same action.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((PKG + action).equals(intent.getAction()))
                found = intent;
        return found;
    }

    @Test
    public void downloadsKeepsTheIndexOverARestartAndDeletes() throws IOException {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = controller.get();
        cache.requestCacheFile(INDEX);
        load(); // no index yet: an empty one
        String uri = url("/music/tone.wav");

        send(cache, "DOWNLOAD", uri);
        assertEquals(CacheItemState.QUEUED, cache.getStatus(uri));
        // The path is known as soon as the item is queued, and it lies directly in the cache
        // directory.
        String path = cache.getPath(uri);
        assertEquals(cache.getCacheDirPath(), new File(path).getParent());
        // Another uri with the same file name must get a different path, so two tone.wav tracks do
        // not collide.
        assertFalse(path.equals(cache.allocatePath(url("/other/tone.wav"))));
        download();

        assertEquals(CacheItemState.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));
        // The file holds all 40,000 bytes in order.
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, broadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(PKG + "extra.TO_PATH"));
        assertEquals("DOWNLOADED", broadcast("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(PKG + "extra.STATUS"));

        // Cached already: answered without a download.
        send(cache, "DOWNLOAD", uri);
        // No service is started for a cached item, and it reports READY rather than DOWNLOADED.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItemState.READY, cache.getStatus(uri));
        assertEquals(path, broadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PKG + "extra.TO_PATH"));

        // Destroying saves the index; a new service loads it back.
        controller.destroy();
        // Destroying started an AudioCacheSaver, which is run by hand so the index file exists
        // before the new service loads it.
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        assertEquals(INDEX, broadcast("AudioCacheSaver.broadcast.SAVED").getStringExtra(PKG + "extra.FILENAME"));
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.requestCacheFile(INDEX);
        load();
        assertNotNull(broadcast("AudioCache.broadcast.LOADED"));
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getPath(uri));
        // An item restored from the index counts as READY.
        assertEquals(CacheItemState.READY, cache.getStatus(uri));

        send(cache, "DELETE", uri);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertEquals(uri, broadcast("AudioCache.broadcast.DELETED").getStringExtra(PKG + "extra.FROM_URI"));

        // A delete whose result comes after the service is destroyed still reports it.
        send(cache, "DOWNLOAD", uri);
        download();
        path = cache.getPath(uri);
        shadowOf(app).clearBroadcastIntents();
        // Started without idling, so the delete's result is still queued when destroy runs, and
        // only the idle after destroy delivers it.
        cache.onStartCommand(new Intent(PKG + "AudioCache.action.DELETE").putExtra(PKG + "extra.FROM_URI", uri), 0, 1);
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(uri, broadcast("AudioCache.broadcast.DELETED").getStringExtra(PKG + "extra.FROM_URI"));
    }

    @Test
    public void refusesAPageAndReportsAFailedConnection() throws IOException {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String page = url("/index.html");
        send(cache, "DOWNLOAD", page);
        download();
        assertEquals(CacheItemState.ERROR, cache.getStatus(page));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getPath(page)).exists());
        assertEquals("Unacceptable content-type.", broadcast("AudioCache.broadcast.ERROR").getStringExtra(PKG + "extra.FILE"));

        // Binding a socket and closing it again yields a localhost port with nothing listening, so
        // the connection fails.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("localhost"));
        closed.close();
        String gone = "http://localhost:" + closed.getLocalPort() + "/tone.wav";
        send(cache, "DOWNLOAD", gone);
        download();
        assertEquals(CacheItemState.ERROR, cache.getStatus(gone));
        // A failed download leaves no file behind.
        assertFalse(new File(cache.getPath(gone)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = url("/slow/tone.wav");
        send(cache, "DOWNLOAD", uri);
        Intent intent = next(FileDownloader.class);
        // Started as Android starts it: the download runs on the service's own worker thread.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // onStartCommand hands the intent to IntentService's own worker thread rather than the
        // test thread, so the test can wait while the download is blocked midway.
        downloader.onStartCommand(intent, 0, 1);
        // Returns once the server has sent half the body, which means the download has started.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Delivers the progress the downloader posted, so the cache shows DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItemState.DOWNLOADING, cache.getStatus(uri));

        // Cancelling starts FileDownloader again with a CANCEL action, which the test delivers to
        // the same running instance with start id 2.
        cache.cancelDownload(uri);
        Intent cancel = next(FileDownloader.class);
        assertEquals(PKG + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // The server is released only after the cancel has been handed over, so the rest of the
        // body arrives after it.
        release.countDown();
        // The worker's looper is read from IntentService's field by reflection and drained, so the
        // cancelled download finishes before the main looper delivers its outcome.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItemState.CANCELLED, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        // A cancelled download ends in CANCELLED with no file and no ERROR broadcast.
        assertNull(broadcast("AudioCache.broadcast.ERROR"));
    }
}
