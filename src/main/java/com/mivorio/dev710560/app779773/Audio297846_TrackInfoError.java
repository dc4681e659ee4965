/*
 * Runnable posted after a failed track-info lookup: it removes the activity's getting-track-info
 * progress dialog, then shows a long failure toast.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297846_TrackInfoError implements Runnable {
	
	final Audio297846 audio;
	
	Audio297846_TrackInfoError(Audio297846 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// dialog 3: progress
		audio.removeDialog(Audio297846.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
