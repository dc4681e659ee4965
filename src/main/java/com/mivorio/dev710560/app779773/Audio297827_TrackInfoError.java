/*
 * Runnable that removes the activity's dialog 3 and then shows a long Toast saying the track info
 * could not be got.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297827_TrackInfoError implements Runnable {
    final Audio297827 owner;
    
    Audio297827_TrackInfoError(Audio297827 activity) {
        this.owner = activity;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
