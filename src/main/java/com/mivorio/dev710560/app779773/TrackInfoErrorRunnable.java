/*
 * Runnable that, on the given activity, removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio297839 activity;

    TrackInfoErrorRunnable(Audio297839 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
