package com.mivorio.dev710560.app779773;

import android.view.View;

/**
 * Stand-in for the ad SDK's view lookup: finds a view by id inside a container, null-safe.
 */
final class ViewFinder {
    private ViewFinder() {
    }

    static View find(View container, int id) {
        return container == null ? null : container.findViewById(id);
    }
}
