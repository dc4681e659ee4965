/*
 * Runnable that ends a failed track-info fetch by closing the progress dialog and showing a long
 * toast.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297829_TrackInfoError implements Runnable
  {
  final Audio297829   owner;

  Audio297829_TrackInfoError(Audio297829 audio)
    {
    owner = audio;
    }

  public void run()
    {
    owner.removeDialog(Audio297829.DIALOG_GETTING_TRACK_INFO);
    // Closes dialog 3 and shows a long toast.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
