/*
 * Runnable that removes the getting-track-info dialog and reports the failure with a long toast;
 * no track-info field changes.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297845_TrackInfoError implements Runnable {
	Audio297845_TrackInfoError(Audio297845 audio297845) {
		this.owner = audio297845;
	}
	
	final Audio297845 owner;
	
	@Override
	public final void run() {
		this.owner.removeDialog(Audio297845.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
