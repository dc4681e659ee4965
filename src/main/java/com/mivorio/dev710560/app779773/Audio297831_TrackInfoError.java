/*
 * Runnable that removes dialog 3 and shows a long toast saying track info is unavailable; no
 * track-info field is changed.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297831_TrackInfoError implements Runnable {
	Audio297831_TrackInfoError(Audio297831 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio297831 audio;
}
