package com.mivorio.dev710560.app779773;

import android.app.Activity;

/**
 * Numbers the screens that ask, so each navigation has an id of its own.
 */
final class PageIds {
    private static int nextId = 0;

    private PageIds() {
    }

    static synchronized int forActivity(Activity activity) {
        return nextId++;
    }
}
