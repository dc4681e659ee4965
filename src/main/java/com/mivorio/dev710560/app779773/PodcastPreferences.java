package com.mivorio.dev710560.app779773;

import android.content.Context;

/**
 * Settings of podcast playback.
 */
public final class PodcastPreferences {

    /**
     * The app has one way of playing podcast episodes: streamed from the network.
     */
    public static PlaybackMode getPlayerType(Context context) {
        return PlaybackMode.STREAM;
    }
}
