/*
 * Runnable that removes dialog 3 from owner and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297858_TrackInfoError
implements Runnable
{
   Audio297858_TrackInfoError(Audio297858 owner)
   {
      super();
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);            
      // Closes dialog 3 first.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio297858 owner;
}
