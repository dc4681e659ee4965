/*
 * Runnable that opens the track-info dialog with only the item's title and description, and empty
 * artist, album, year and shoutcast text.
 */
package com.mivorio.dev710560.app779773;

final class Audio297842_TrackInfoFallback
		implements Runnable {
	final Audio297842 owner;
	final AudioItem item;

	Audio297842_TrackInfoFallback(Audio297842 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// The progress dialog is removed and the lookup cancelled before any field is replaced.
		owner.removeDialog(Audio297842.DIALOG_GET_TRACK_INFO);
		owner.cancelTrackInfoLookup();
		owner.showIdleMessage();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateBottomStatus();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio297842.DIALOG_TRACK_INFO);
	}
}
