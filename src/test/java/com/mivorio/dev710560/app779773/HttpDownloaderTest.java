/*
 * Serves a fixed 50,000-byte body from a local HTTP server and drives HttpDownloader against it:
 * connect, check the content type against a block list, then save the body to a temporary file
 * while a counting listener watches. Each test gets a fresh server on a free port in setUp, and
 * tearDown stops it. The server handler runs on the server's own thread, writes down the Accept
 * header it received and answers with whatever content type the test last set. A listener that
 * asks to stop after a set number of progress reports drives the cancelled path.
 */
package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * setUp fills this with (byte) i, so the values repeat every 256 bytes. That makes any shift
     * or truncation show up in the array comparison.
     */
    private final byte[] body = new byte[50000];
    private HttpServer server;
    /**
     * The test thread sets this and the server thread reads it, so it is volatile to make the
     * change visible between the two.
     */
    private volatile String contentType = "audio/mpeg";
    /**
     * The server thread writes this, and the test thread reads it once saveTo has returned.
     */
    private volatile String accept;

    /** Sums what it is told; stops after stopAfter progress calls (0 = never). */
    private static final class Listener implements HttpDownloader.ProgressListener {
        final int stopAfter;
        int progressCalls;
        long lastProgress;
        long bytesRead;

        Listener(int stopAfter) {
            this.stopAfter = stopAfter;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            lastProgress = progressBytes;
            // The pre-increment makes the first report count 1. With stopAfter 1 the listener
            // stops on the first report, and with 0 the count never matches.
            return ++progressCalls == stopAfter;
        }

        @Override
        public void onBytesRead(long bytes) {
            bytesRead += bytes;
        }
    }

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) i;
        // Port 0 lets the system pick a free port, and connect() reads it back through getAddress.
        // The backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                accept = exchange.getRequestHeaders().getFirst("Accept");
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // Passing the exact length sends a fixed-length response, not a chunked one, so
                // the client can know the full size.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private HttpURLConnection connect() throws IOException {
        return HttpDownloader.connect("http://localhost:" + server.getAddress().getPort() + "/a.mp3",
                "audio/*", null, 5000, 5000);
    }

    @Test
    public void savesTheBodyAndReportsProgress() throws IOException {
        File file = new File(folder.getRoot(), "a.mp3");
        Listener listener = new Listener(0);
        HttpURLConnection conn = connect();
        // The server sends audio/mpeg, which is not on the block list, so the connection counts as
        // acceptable.
        assertFalse(HttpDownloader.hasUnacceptableType(conn, Collections.singletonList("text/html")));
        HttpDownloader.saveTo(conn, file, listener);

        assertEquals("audio/*", accept);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(body.length, listener.bytesRead);
        // The last progress value equals the whole length, so progress is a running total and not
        // a per-chunk count.
        assertEquals(body.length, listener.lastProgress);
        // The body is large enough that saving it takes more than one progress report.
        assertTrue(listener.progressCalls > 1);
    }

    @Test
    public void stopsWhenTheListenerAsks() throws IOException {
        File file = new File(folder.getRoot(), "a.mp3");
        Listener listener = new Listener(1);
        HttpDownloader.saveTo(connect(), file, listener);

        assertEquals(1, listener.progressCalls);
        assertTrue(listener.bytesRead < body.length);
        // A download the listener stopped leaves no partial file behind.
        assertFalse(file.exists());
    }

    @Test
    public void recognisesAnUnacceptableContentType() throws IOException {
        // Parameters follow the media type, and the check still matches the listed "text/html".
        contentType = "text/html; charset=UTF-8";
        assertTrue(HttpDownloader.hasUnacceptableType(connect(), Collections.singletonList("text/html")));
    }
}
