/*
 * Posted as a Runnable on an Audio297848 screen: closes dialog 3, then shows a long toast saying
 * the track info could not be obtained.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297848_TrackInfoError implements Runnable {
	final Audio297848 audio;

	public Audio297848_TrackInfoError(Audio297848 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
