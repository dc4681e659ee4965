/*
 * Runs loadTrackInfo on a background thread through doInBackground, then hands the TrackInfo it
 * returns to the listener on the main thread in onPostExecute. The listener field is the only
 * state these callbacks share. onCancelled clears it, so a cancelled task stays silent.
 */
package com.mivorio.dev710560.app779773;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file path or an http(s) URL, the way AssetMetadataTask reads an asset.
 */
public final class FileMetadataTask extends AsyncTask<String, Void, TrackInfo>
        implements TrackInfoTask {
    private TrackInfoListener listener;

    public FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first uri is read. Never returns null: a null uri or any runtime failure falls
     * through to TrackInfo.empty().
     */
    private static TrackInfo loadTrackInfo(String... params) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        if (params[0] != null) {
            try {
                String uri = params[0];
                // http(s) URLs go through the setDataSource overload that takes a header map
                // (empty here) and reads over the network; any other string is treated as a local
                // path.
                if (uri.startsWith("http://") || uri.startsWith("https://"))
                    mmr.setDataSource(uri, new HashMap<String, String>());
                else
                    mmr.setDataSource(uri);
                // When the artist tag is missing, the album artist is used instead, so a file
                // tagged only with an album artist still shows a name.
                String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                return new TrackInfo.Builder()
                        .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(artist != null ? artist
                                : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .format(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE))
                        .bitrate(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE))
                        .sampleRate(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE))
                        .build();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // release runs on both the success path and the failure path, after the
                    // returned TrackInfo is already built; its IOException is only logged, so it
                    // cannot replace the result.
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected final TrackInfo doInBackground(String... params) {
        return loadTrackInfo(params);
    }

    /**
     * Dropping the listener here means a cancelled task never reports back.
     */
    @Override
    protected final void onCancelled() {
        listener = null;
    }

    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        // Both checks must pass, so a listener of null given to the constructor also leaves the
        // result unreported.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }
}
