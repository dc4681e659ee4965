/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio297838
    activity;

    TrackInfoErrorTask(Audio297838 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
