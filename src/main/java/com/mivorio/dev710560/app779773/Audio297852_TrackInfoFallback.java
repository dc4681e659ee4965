/*
 * Shows owner's dialog 2 using only the item's title and description: dialog 3 is removed, the
 * request stopped, and artist, album, year and shoutcast blanked.
 */
package com.mivorio.dev710560.app779773;

final class Audio297852_TrackInfoFallback implements Runnable {

	final Audio297852 owner;
	final AudioItem item;

	Audio297852_TrackInfoFallback(Audio297852 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() { 
		owner.removeDialog(3);
		owner.stopTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = ""; 
		owner.trackInfoAlbum = ""; 
		owner.trackInfoYear = ""; 
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The text is updated and showingTrackInfo set before showDialog(2) displays it.
		owner.updateTrackInfoText(); 
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
