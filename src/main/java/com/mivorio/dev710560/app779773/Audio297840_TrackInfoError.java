/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297840_TrackInfoError implements Runnable
{
	final Audio297840 outer;
	
	Audio297840_TrackInfoError(Audio297840 activity)
	{
		this.outer = activity;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
