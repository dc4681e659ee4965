/*
 * Runnable that closes the getting-track-info dialog and shows a long toast saying track info was
 * unavailable.
 */
package com.mivorio.dev710560.app779773;

import android.widget.Toast;

final class Audio297842_TrackInfoError implements
		Runnable {
	final Audio297842 owner;

	Audio297842_TrackInfoError(Audio297842 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio297842.DIALOG_GET_TRACK_INFO);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
