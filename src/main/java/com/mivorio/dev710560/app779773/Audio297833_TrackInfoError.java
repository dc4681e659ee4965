package com.mivorio.dev710560.app779773;

import android.widget.Toast;

/**
 * Removes the wait dialog and shows a Toast saying that track info
 * cannot be loaded.
 */
final class Audio297833_TrackInfoError implements Runnable
{
	/** The parent activity for removal / display of dialogs */
	private final Audio297833 owner;

	/**
	 * Constructs a new notifier.
	 * 
	 * @param owner The parent activity.
	 */
	Audio297833_TrackInfoError(Audio297833 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Only dialog 3 is removed here. Unlike the fallback, no track info fields are changed and
		// dialog 2 is not shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
