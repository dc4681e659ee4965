/*
 * Runnable that removes dialog 3 from its Audio297835 activity, then shows a long toast saying
 * track info could not be fetched.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297835_TrackInfoError implements Runnable {
    /**
     * Also used as the toast's context.
     */
    final /* synthetic */ Audio297835 audio;

    Audio297835_TrackInfoError(Audio297835 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
