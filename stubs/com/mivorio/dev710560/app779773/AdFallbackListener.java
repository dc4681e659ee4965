package com.mivorio.dev710560.app779773;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ad SDK's fallback callback: a network that fails hands over to the next one.
 */
public interface AdFallbackListener {
    void resetFallback();

    void loadNextFallback(Activity activity, View container);
}
