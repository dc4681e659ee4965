package com.mivorio.dev710560.app779773;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK's banner manager: no ad network ships with this build, so nothing is
 * attached to a screen's ad layout and nothing is shown.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void loadContentAd(Activity activity, LinearLayout layout, AdConfig.AdStyle style) {
    }

    static void refresh() {
    }
}
