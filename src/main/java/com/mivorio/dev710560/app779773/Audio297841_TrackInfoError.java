package com.mivorio.dev710560.app779773;

import android.widget.Toast;

/**
 * Error handler for when we can't load track info
 */
final class Audio297841_TrackInfoError implements Runnable {
	
	private final Audio297841 audio;
	
	/**
	 * The constructor
	 * 
	 * @param audio the Audio297841 activity
	 */
	Audio297841_TrackInfoError(Audio297841 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Only dialog 3 is removed; no track-info fields change and no dialog is shown, just a
		// long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
