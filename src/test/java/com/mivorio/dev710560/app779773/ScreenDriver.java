package com.mivorio.dev710560.app779773;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an audio screen as Android would: opens it from the launcher, connects its bindService to
 * a real AudioService, hands every service it starts its intent (the AudioService commands, its
 * playlist manager), and opens its track context menu from a row. A server on localhost:8099
 * answers /7.html with statusPage (SHOUTcast status) and anything else with a one-episode podcast
 * feed, and counts the status requests. close() stops it.
 */
final class ScreenDriver {
    static final String PKG = "com.mivorio.dev710560.app779773.";
    static final String STATUS_PAGE = "<html><body>3,1,9,50,2,128,Artist - Song</body></html>";
    static final String FEED = "<rss><channel><title>Cast</title><item><title>Episode</title>"
            + "<enclosure url=\"http://localhost:8099/episode.mp3\"/></item></channel></rss>";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    private final HttpServer server;
    volatile String statusPage = STATUS_PAGE;
    volatile int statusRequests;
    ActivityController<? extends Activity> controller;
    Activity screen;

    ScreenDriver() throws IOException {
        // Every sound plays for a second; tasks run at once and report through the main looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // An asset descriptor is known by its offset in the package, whoever opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        server = HttpServer.create(new InetSocketAddress("localhost", 8099), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean status = exchange.getRequestURI().getPath().equals("/7.html");
                if (status)
                    statusRequests++;
                byte[] body = (status ? statusPage : FEED).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    void close() {
        server.stop(0);
    }

    /** Chooses "Audio 2978NN" in the launcher and starts the screen it sends. */
    Activity open(String number) throws Exception {
        Activity000 launcher = LauncherTest.launch();
        LauncherTest.choose(launcher, "Audio 2978" + number);
        Intent sent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(sent.getComponent().getClassName())
                .asSubclass(Activity.class), sent).setup();
        screen = controller.get();
        runServices();
        return screen;
    }

    /** Stops the screen and starts it again from the same intent, as a new instance. */
    Activity reopen() throws Exception {
        controller.pause().stop().destroy();
        runServices();
        controller = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup();
        screen = controller.get();
        runServices();
        return screen;
    }

    /** Hands each started service its intent until none is left. */
    void runServices() throws Exception {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            Class<?> target = Class.forName(intent.getComponent().getClassName());
            if (target == AudioService.class) {
                service.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(target)) {
                IntentService started = Robolectric.buildService(target.asSubclass(IntentService.class), intent)
                        .create().get();
                Method onHandleIntent = target.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(started, intent);
            }
        }
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Every row of the list, each bound as the list binds it, also those below the screen's edge. */
    static List<View> boundRows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            rows.add(row.itemView);
        }
        return rows;
    }

    /** The titles the rows show. */
    List<String> rows() {
        List<String> titles = new ArrayList<String>();
        for (View row : boundRows(list()))
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    void tapRow(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        runServices();
    }

    void click(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        runServices();
    }

    /** Long-presses the row and chooses the context item with this title. */
    void chooseFromContextMenu(int position, int titleRes) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(item);
                runServices();
                return;
            }
        }
        throw new AssertionError("no context item " + screen.getString(titleRes));
    }

    /** Registers the tags MediaMetadataRetriever reads from an asset of the screen. */
    void tagAsset(String path, int key, String value) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), key, value);
        afd.close();
    }
}
