/*
 * Runnable for an Audio297853 screen that removes its getting-track-info dialog and then shows a
 * long toast saying the track info could not be obtained.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297853_TrackInfoError implements Runnable {

	final Audio297853 activity;

	Audio297853_TrackInfoError(Audio297853 activity) {
		this.activity = activity;
	}
		
	@Override
	public final void run() {
		activity.removeDialog(Audio297853.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, 
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
	}
}
