package com.mivorio.dev710560.app779773;

import android.widget.Toast;

// Inner class relating to the display of track information
final class Audio297847_TrackInfoError implements Runnable {
	final Audio297847 audio;
	
	Audio297847_TrackInfoError(Audio297847 audio) {
		this.audio=audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is closed and a long toast is shown instead. No track fields are touched.
		audio.removeDialog(Audio297847.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
