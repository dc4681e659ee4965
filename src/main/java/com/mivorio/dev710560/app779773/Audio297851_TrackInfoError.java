/*
 * Closes the owning Audio297851's DIALOG_WORKING dialog and shows a long unable_to_get_track_info
 * toast instead. None of the track-info fields are changed.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297851_TrackInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audio297851.DIALOG_WORKING);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio297851_TrackInfoError(Audio297851 audio297851)
    {
        owner = audio297851;
    }

    final Audio297851 owner;
}
