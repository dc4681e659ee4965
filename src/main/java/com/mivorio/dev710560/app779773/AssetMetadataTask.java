/*
 * Reads audio metadata from an asset file descriptor on a background thread and hands the
 * resulting TrackInfo to a listener. doInBackground calls loadTrackInfo, which fills a
 * TrackInfo.Builder from MediaMetadataRetriever keys and falls back to TrackInfo.empty() when it
 * cannot. onPostExecute delivers the result unless the task was cancelled, and onCancelled clears
 * the listener so nothing is reported afterwards.
 */
package com.mivorio.dev710560.app779773;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements TrackInfoTask {
    private TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    private static TrackInfo loadTrackInfo(AssetFileDescriptor... params) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // Only the first descriptor is read; a null one skips extraction and yields
        // TrackInfo.empty().
        if (params[0] != null) {
            try {
                AssetFileDescriptor afd = params[0];
                mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Artist falls back to the album artist when the artist key returns null.
                return new TrackInfo.Builder()
                        .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .duration(mmr.extractMetadata(9))
                        .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .format(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE))
                        .bitrate(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE))
                        .sampleRate(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE))
                        .build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs whether build returned or threw, so the retriever is released on every
                    // path through the try.
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the first descriptor is null or extraction threw one of the caught
        // exceptions.
        return TrackInfo.empty();
    }

    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor... params) {
        return loadTrackInfo(params);
    }

    @Override
    protected final void onCancelled() {
        // With the listener cleared, a cancelled task never reports a result, even though
        // onPostExecute also checks isCancelled.
        listener = null;
    }

    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }
}
