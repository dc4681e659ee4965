package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297849_TrackInfoError implements Runnable {
    final Audio297849 this$0;

    Audio297849_TrackInfoError(final Audio297849 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dismisses dialog 3. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
