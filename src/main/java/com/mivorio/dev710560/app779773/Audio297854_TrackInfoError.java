/*
 * Runnable that closes dialog 3 on the activity, then shows the unable_to_get_track_info message
 * as a long toast.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297854_TrackInfoError implements Runnable {
	final Audio297854 audio;

	Audio297854_TrackInfoError(Audio297854 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				com.mivorio.dev710560.app779773.R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
