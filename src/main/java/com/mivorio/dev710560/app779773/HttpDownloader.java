package com.mivorio.dev710560.app779773;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HttpURLConnection helpers: open a connection, check its content type and save its body.
 */
public final class HttpDownloader {

    /**
     * Told about every chunk written by saveTo.
     */
    public interface ProgressListener {
        /**
         * Called after each chunk with the number of bytes saved so far. Returning true stops the
         * transfer.
         */
        boolean onProgress(long progressBytes);

        /**
         * Called with the size of each chunk read.
         */
        void onBytesRead(long bytes);
    }

    /**
     * Opens and connects a GET request. The accept header and user agent are sent only when not
     * null.
     */
    public static HttpURLConnection connect(String url, String acceptHeader, String userAgent,
            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null)
            conn.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            conn.setRequestProperty("User-Agent", userAgent);
        conn.connect();
        return conn;
    }

    /**
     * True when the response's media type (the Content-Type without its parameters) is one of
     * the given types.
     */
    public static boolean hasUnacceptableType(HttpURLConnection conn, Collection<String> unacceptableTypes) {
        String contentType = conn.getContentType();
        if (contentType == null)
            return false;
        String mediaType = contentType.split(";")[0].trim();
        for (String type : unacceptableTypes) {
            if (mediaType.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    /**
     * Writes the response body to the file. When the listener asks to stop, the partial file is
     * deleted, so it is never taken for a finished download.
     */
    public static void saveTo(HttpURLConnection conn, File file, ProgressListener listener) throws IOException {
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(file);
        boolean stopped = false;
        try {
            byte[] buffer = new byte[8192];
            long saved = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                saved += count;
                listener.onBytesRead(count);
                if (listener.onProgress(saved)) {
                    stopped = true;
                    break;
                }
            }
        } finally {
            out.close();
            in.close();
            conn.disconnect();
        }
        if (stopped)
            file.delete();
    }
}
