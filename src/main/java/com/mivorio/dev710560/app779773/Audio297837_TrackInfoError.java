/*
 * Runnable that closes the activity's track info progress dialog and shows a long toast saying the
 * track info could not be got.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297837_TrackInfoError
implements Runnable {
    final Audio297837 activity;

    Audio297837_TrackInfoError(Audio297837 audio297837) {
        this.activity = audio297837;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio297837.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
