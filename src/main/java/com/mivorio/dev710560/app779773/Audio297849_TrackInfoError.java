/*
 * Ends a failed track-info lookup on the owning Audio297849 by removing dialog 3 and showing a
 * long toast. No track fields change.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297849_TrackInfoError implements Runnable {
    final Audio297849 owner;

    Audio297849_TrackInfoError(final Audio297849 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dismisses dialog 3.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
