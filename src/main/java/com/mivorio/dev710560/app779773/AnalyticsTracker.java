/*
 * Sends page_view and banner_ad events through a, each carrying the app's package name, and does
 * nothing when a.a() returns false.
 */
package com.mivorio.dev710560.app779773;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {
    public static boolean isEnabled() {
        return a.a();
    }

    public static void endSession() {
        if (a.a()) {
            a.b();
        }
    }

    public static void trackPageView(String activityType) {
        if (a.a()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev710560.app779773");
            // activity_type is added only for non-null, non-empty input; e.g. null yields a map
            // holding package_name alone.
            if (activityType != null && !activityType.equals("")) {
                params.put("activity_type", activityType);
            }
            a.a("page_view", params);
        }
    }

    public static void trackBannerAd() {
        if (a.a()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev710560.app779773");
            a.a("banner_ad", params);
        }
    }
}
