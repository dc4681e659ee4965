/*
 * Runs download requests one at a time on the IntentService worker thread. onHandleIntent reads
 * the extras, downloadFile picks the destination, holds a Wi-Fi lock and saves the response
 * through HttpDownloader, and the outcome is broadcast as DOWNLOADED, ERROR or CANCELLED.
 * ProgressReporter turns HttpDownloader callbacks into PROGRESS broadcasts. onStartCommand runs on
 * the main thread before each intent is queued, so a CANCEL reaches a running download by setting
 * the shared cancelled flag and the reporter's flag, after which onProgress returns true to
 * HttpDownloader.
 */
package com.mivorio.dev710560.app779773;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file downloading requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Set by a matching CANCEL or by onDestroy and never reset by this class.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request being handled, written on the worker thread and read by onStartCommand on
     * the main thread, hence volatile.
     */
    private volatile String currentUri;
    /**
     * Reporter of the latest download, replaced per request in downloadFile and reached from
     * onStartCommand and onDestroy to pass cancellation on.
     */
    ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination on success, when an existing file is kept or when no connection is
     * made, and null on null arguments or an IOException; a directory target whose name cannot be
     * guessed throws IllegalArgumentException before the try, uncaught here.
     */
    private File downloadFile(final String fromUri, final String toPath, String acceptHeader, Collection<String> contentFilters, boolean overwrite) {

        if (fromUri == null || toPath == null)
            return null;

        File destFile = new File(toPath);
        // A directory target gets a file name guessed from the URL, e.g. toPath /sdcard/Music and
        // a URL ending in /track.mp3 give /sdcard/Music/track.mp3.
        if (destFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                destFile = new File(destFile, fileName);
            }
        }

        // With overwrite false an existing file counts as success: no lock, no DOWNLOADING
        // broadcast, and onHandleIntent still sends DOWNLOADED.
        if (!overwrite && destFile.exists())
            return destFile;

        Context context = getApplicationContext();
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The full Wi-Fi lock is released in the finally block on every exit from the try below.
        WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {

            if (lock != null) {
                // Not reference counted, so the single release in finally frees it.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (java.lang.UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            final String realPath = destFile.getAbsolutePath();

            // DOWNLOADING is announced before connecting, with the absolute path DOWNLOADED will
            // also carry.
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev710560.app779773.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev710560.app779773.extra.TO_PATH", realPath);
            sendBroadcast(intent);

            // A fresh reporter starts uncancelled with totalBytes at zero; a cancel that came
            // earlier only set the service flag.
            reporter = new ProgressReporter(fromUri);
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");

            HttpURLConnection conn = HttpDownloader.connect(fromUri, acceptHeader, null, 30000, 60000);

            // With a null connection nothing is saved, yet destFile is returned and later reported
            // as DOWNLOADED.
            if (conn != null) {

                // FileNotFoundException is an IOException, so an unacceptable type lands in the
                // catch below and goes out as an ERROR with this message.
                if (contentFilters != null && HttpDownloader.hasUnacceptableType(conn, contentFilters))
                    throw new FileNotFoundException("Unacceptable content-type.");

                HttpDownloader.saveTo(conn, destFile, reporter);
            }

            return destFile;

        } catch (IOException e) {
            // The null result keeps onHandleIntent from sending DOWNLOADED; if cancelled is also
            // set it still sends CANCELLED after this ERROR.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;

        } finally {

            // make sure the wifi lock is released.
            if (lock != null && lock.isHeld())
                lock.release();
        }
    }

    @Override
    public void onDestroy() {
        // Passes cancellation to a running download so its reporter stops broadcasting progress.
        cancelled = true;
        if (reporter != null)
            reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // onStartCommand has already acted on a CANCEL; queued behind the download, it has no
        // TO_PATH and would otherwise be reported as an ERROR for the cancelled URI.
        if ("com.mivorio.dev710560.app779773.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        // Stored before validation, so the parameter ERROR below carries whatever URI was given,
        // possibly null.
        currentUri = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.TO_PATH");

        String acceptHeader = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.mivorio.dev710560.app779773.extra.UNACCEPTABLE_MIME_TYPES");
        // overwrite defaults to true, so an existing file is replaced unless the sender asks
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev710560.app779773.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File destFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableContentTypes, overwrite);
        // Once cancelled, a finished file is not reported as DOWNLOADED; this CANCELLED follows
        // the one onStartCommand already sent.
        if (cancelled) {
            broadcastCancelled(currentUri);
        } else if (destFile != null) {

            // AUTOPLAY defaults to false and is only passed through to the DOWNLOADED broadcast.
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", false);
            broadcastComplete(currentUri, destFile.getAbsolutePath(), autoPlay);
        }
    }

    /**
     * Runs on the main thread while the worker may be inside downloadFile, which is why
     * cancellation is handled here and not in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev710560.app779773.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.FROM_URI");
                // no uri cancels any download, otherwise only the current one.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
                    // An empty uri matches nothing; both flags are set, the service one for
                    // onHandleIntent and the reporter one for onProgress.
                    cancelled = true;
                    if (reporter != null)
                        reporter.cancelled = true;
                    broadcastCancelled(currentUri);
                    // stopSelf() without a start id asks to stop the whole service, not only this
                    // request.
                    stopSelf();
                }
            }
        }

        // Every intent, CANCEL included, still goes to super and is queued for onHandleIntent,
        // which skips CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastComplete(String fromUri, String toPath, boolean autoPlay) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app779773.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev710560.app779773.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev710560.app779773.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    /**
     * Like the other broadcasts, carries FROM_URI and CATEGORY_DEFAULT so receivers can match the
     * download and filter by category.
     */
    private void broadcastError(String fromUri, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app779773.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev710560.app779773.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app779773.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * onBytesRead adds to totalBytes and onProgress broadcasts it next to progressBytes until
     * cancelled.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {

        /**
         * Written on the main thread through onStartCommand or onDestroy, read on the worker
         * thread in onProgress.
         */
        boolean cancelled;
        private String uri;
        /**
         * Sum of the counts passed to onBytesRead, e.g. reads of 8192 and 4096 give 12288.
         */
        private long totalBytes;

        ProgressReporter(String uri) {
            this.uri = uri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {

                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev710560.app779773.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev710560.app779773.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev710560.app779773.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev710560.app779773.extra.TOTAL_BYTES", totalBytes);
                sendBroadcast(intent);
            }

            // Returns true once cancelled, and from then on no PROGRESS is broadcast.
            return cancelled;
        }

        @Override
        public final void onBytesRead(long bytes) {
            this.totalBytes += bytes;
        }
    }
}
