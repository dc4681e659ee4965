package com.mivorio.dev710560.app779773;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist that an activity hands it. (Seed: the playback issue fills it in.)
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
