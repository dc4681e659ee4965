/*
 * Runnable that ends a failed track-info fetch by closing dialog 3 and showing a long toast.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297830_TrackInfoError implements Runnable
  {
  final Audio297830   owner;

  Audio297830_TrackInfoError(Audio297830 audio)
    {
    owner = audio;
    }

  public void run()
    {
    owner.removeDialog(3);
    // Closes dialog 3 and shows a long toast.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
