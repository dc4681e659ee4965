/*
 * Runnable that closes dialog 3 on the owning activity, then shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297856_TrackInfoError implements Runnable {
    final        Audio297856 owner;

    Audio297856_TrackInfoError(Audio297856 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The toast is shown after dialog 3 is closed.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
