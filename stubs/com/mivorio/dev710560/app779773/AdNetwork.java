package com.mivorio.dev710560.app779773;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for an ad network's banner: no ad SDK ships with this build, so a network shows
 * nothing and never fails over.
 */
public abstract class AdNetwork {
    AdFallbackListener fallbackListener;
    boolean isFallback;

    /** The id of the view that holds this network's banner; View.NO_ID when it has none. */
    int getContainerId() {
        return View.NO_ID;
    }

    void loadAd(Activity activity, View container) {
    }

    void onStart(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
