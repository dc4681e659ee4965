/*
 * Runnable that removes the owner's dialog with id 3 and then shows a long toast saying the track
 * info could not be obtained.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297857_TrackInfoError implements Runnable {
	final Audio297857 owner;

	Audio297857_TrackInfoError(Audio297857 owner) {
		this.owner = owner;
	}

	/**
	 * @see Runnable#run()
	 */
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
