/*
 * Runs MetadataTask against a local server that answers every path with a page the test sets, and
 * writes down the path and User-Agent it was asked for. The executor override makes doInBackground
 * run at once on the test thread. Idling the main looper then delivers the posted callbacks, so
 * run() returns with every callback recorded. Tests cover parsing a status page into
 * StreamMetadata, three kinds of failure (each reports an error code and then the shared empty
 * metadata), and a cancel that silences the task.
 */
package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    private HttpServer server;
    /**
     * The test thread sets the next response body here, and the server thread reads it per
     * request.
     */
    private volatile String page;
    /**
     * Holds the last request's path, written by the server thread.
     */
    private volatile String requestPath;
    private volatile String userAgent;

    /** Records the callbacks in the order they arrive. */
    private static final class Recorder implements MetadataTask.ResultListener {
        /**
         * The calls are kept as strings in arrival order, so a test can compare the whole sequence
         * with a single toString.
         */
        final List<String> calls = new ArrayList<>();
        StreamMetadata metadata;

        @Override
        public void onMetadata(StreamMetadata metadata) {
            this.metadata = metadata;
            calls.add("metadata");
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + code + " " + url);
        }
    }

    @Before
    public void setUp() throws IOException {
        // doInBackground runs on the calling thread; the results still arrive through the looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the path is kept. The test shows the task asks for /7.html on the stream's
                // host and port instead of fetching the stream's own path.
                requestPath = exchange.getRequestURI().getPath();
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                byte[] body = page.getBytes("UTF-8");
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

    private String streamUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/live/stream.mp3";
    }

    /**
     * Each call builds a new task, since an AsyncTask can execute only once. Idling the looper
     * runs the queued result delivery before the recorder is returned.
     */
    private Recorder run(String url) {
        Recorder recorder = new Recorder();
        new MetadataTask(recorder).execute(url);
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() {
        // The body holds comma-separated fields in this order: current listeners, status, peak,
        // max, unique, bitrate, then the title. The title keeps its own commas, so "Band, The -
        // Song, Live" comes back whole.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band, The - Song, Live</body></html>";
        Recorder recorder = run(streamUrl());

        assertEquals("/7.html", requestPath);
        // The task sends a browser-like User-Agent containing "Mozilla".
        assertTrue(userAgent.contains("Mozilla"));
        assertEquals(1, recorder.calls.size());
        StreamMetadata metadata = recorder.metadata;
        assertEquals(1, metadata.status);
        assertEquals(12, metadata.currentListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band, The - Song, Live", metadata.getSongTitle());
    }

    @Test
    public void failuresReportTheStreamUrlThenEmptyMetadata() throws IOException {
        String url = streamUrl();
        // Only three fields, too few for a status line, so the task reports code -1 and then the
        // empty metadata.
        page = "<html><body>12,1,40</body></html>";
        Recorder shortPage = run(url);
        // The page has enough fields, but the leading ones are not numbers, which also gives -1.
        page = "<html><body>Not,a,status,page,at,all,here</body></html>";
        Recorder notNumbers = run(url);
        server.stop(0);
        // Binding port 0 and closing the socket again yields a local port where nothing is
        // listening. The connection is then refused, which the task reports as -3.
        ServerSocket socket = new ServerSocket(0);
        String deadUrl = "http://localhost:" + socket.getLocalPort() + "/stream";
        socket.close();
        Recorder deadPort = run(deadUrl);

        assertEquals("[error -1 " + url + ", metadata]", shortPage.calls.toString());
        // assertSame holds because empty() returns one shared instance, not a new object per
        // failure.
        assertSame(StreamMetadata.empty(), shortPage.metadata);
        assertEquals("[error -1 " + url + ", metadata]", notNumbers.calls.toString());
        assertEquals("[error -3 " + deadUrl + ", metadata]", deadPort.calls.toString());
        assertSame(StreamMetadata.empty(), deadPort.metadata);
        assertEquals("", deadPort.metadata.getSongTitle());
    }

    @Test
    public void cancelledTaskReportsNothing() {
        page = "<html><body>12,1</body></html>";
        Recorder recorder = new Recorder();
        MetadataTask task = new MetadataTask(recorder);
        task.execute(streamUrl());
        // The synchronous executor has already run doInBackground, but the result is still waiting
        // on the looper. Cancelling now makes AsyncTask call onCancelled instead of onPostExecute,
        // so the short page's error and metadata callbacks never arrive.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(recorder.calls.isEmpty());
    }
}
