package com.mivorio.dev710560.app779773;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (/7.html on the stream's host and port) of a live stream.
 * Both callbacks run on the main thread. A failure reports onError with the stream URL, then
 * onMetadata(StreamMetadata.empty()), so the waiting dialog is always closed.
 */
public final class MetadataTask extends AsyncTask<String, Integer, StreamMetadata>
        implements TrackInfoTask {

    public interface ResultListener {
        void onMetadata(StreamMetadata metadata);

        /**
         * @param url  the stream URL the task was executed with
         * @param code -1 when the server's answer is not a status page, -3 when it could not be
         *             read at all
         */
        void onError(String url, int code);
    }

    // SHOUTcast v1 servers send the status page only to browser-like user agents.
    private static final String USER_AGENT = "Mozilla/5.0";

    private ResultListener listener;
    private String streamUrl;

    public MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        String pageUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString();
        HttpURLConnection conn = HttpDownloader.connect(pageUrl, null, USER_AGENT, 15000, 15000);
        try {
            InputStream in = conn.getInputStream();
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1)
                page.append(buffer, 0, count);
            reader.close();
            return page.toString();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Parses "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
     * songtitle" from inside the body. The song title is everything after the sixth comma. Returns
     * null when the page does not have that form.
     */
    private static StreamMetadata parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        if (start < 0 || end < start)
            return null;
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7)
            return null;
        try {
            return new StreamMetadata(Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[0].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected final StreamMetadata doInBackground(String... params) {
        streamUrl = params[0];
        try {
            StreamMetadata metadata = parse(readStatusPage(streamUrl));
            if (metadata != null)
                return metadata;
            publishProgress(-1);
        } catch (IOException e) {
            e.printStackTrace();
            publishProgress(-3);
        }
        return StreamMetadata.empty();
    }

    /**
     * Dropping the listener here means a cancelled task never reports back.
     */
    @Override
    protected final void onCancelled() {
        listener = null;
    }

    @Override
    protected final void onProgressUpdate(Integer... codes) {
        if (!isCancelled() && listener != null) {
            listener.onError(streamUrl, codes[0]);
        }
    }

    @Override
    protected final void onPostExecute(StreamMetadata metadata) {
        if (!isCancelled() && listener != null) {
            listener.onMetadata(metadata);
        }
    }
}
