/*
 * Receives a finished track-info lookup for one item and shows the result in the owner's
 * track-info dialog, in place of the progress dialog.
 */
package com.mivorio.dev710560.app779773;

final class Audio297842_TrackInfoListener implements TrackInfoListener {
	final Audio297842 owner;
	final AudioItem item;

	Audio297842_TrackInfoListener(Audio297842 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(Audio297842.DIALOG_GET_TRACK_INFO);
		owner.cancelTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier track do not
		// stay.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateBottomStatus();
		owner.showingTrackInfo = true;
		owner.showIdleMessage();
		// Shown last, after every field and showingTrackInfo have been set.
		owner.showDialog(Audio297842.DIALOG_TRACK_INFO);
	}
}
