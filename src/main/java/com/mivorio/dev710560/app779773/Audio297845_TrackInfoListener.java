/*
 * Takes the result of a track-info lookup for one item and opens the owner's track-info dialog
 * with it, after removing the progress dialog.
 */
package com.mivorio.dev710560.app779773;

final class Audio297845_TrackInfoListener implements TrackInfoListener {
	Audio297845_TrackInfoListener(Audio297845 audio297845, AudioItem audioItem) {
		this.owner = audio297845;
		this.item = audioItem;
	}

	final Audio297845 owner;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(Audio297845.GETTING_TRACK_INFO_DIALOG);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		// With no result, artist, album and year are emptied, so an earlier track's values do not
		// show.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoIcyDescription = "";
		// As in the fallback, the uri stands in for the description.
		this.owner.trackInfoDescription = this.item.uri;
		this.owner.updateTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(Audio297845.TRACK_INFO_DIALOG);
	}
}
