/*
 * Runnable that replaces the owner's dialog 3 with dialog 2, holding only the item's title and
 * description. It clears and refreshes the owner's track info, blanks the artist, album, year and
 * shoutcast fields, rebuilds the text and marks the info as showing.
 */
package com.mivorio.dev710560.app779773;

final class Audio297857_TrackInfoFallback implements Runnable {
	final Audio297857 owner;
	final AudioItem item;

	Audio297857_TrackInfoFallback(Audio297857 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * @see Runnable#run()
	 */
	@Override
	public void run() {
		owner.removeDialog(3);
		Audio297857.clearTrackInfo(owner);
		Audio297857.refreshTrackViews(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio297857.updateTrackInfoText(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
