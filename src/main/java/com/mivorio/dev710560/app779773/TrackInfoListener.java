package com.mivorio.dev710560.app779773;

/**
 * Receives the tags read by AssetMetadataTask or FileMetadataTask, on the main thread.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
