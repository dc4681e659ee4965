/*
 * Receives the tags fetched for one AudioItem and fills the owner's track info fields from that
 * item and the result, then shows the owner's info dialog.
 */
package com.mivorio.dev710560.app779773;

final class Audio297852_TrackInfoListener implements TrackInfoListener {

	final Audio297852 owner;
	final AudioItem item;

	Audio297852_TrackInfoListener(Audio297852 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(com.mivorio.dev710560.app779773.TrackInfo info) { 
		owner.removeDialog(3);
		owner.stopTrackInfoRequest(); 
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// instead of keeping values from an earlier track.
		if (info != null) {
			owner.trackInfoArtist = info.artist; 
			owner.trackInfoAlbum = info.album; 
			owner.trackInfoYear = info.year; 
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText(); 
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog(); 
		owner.showDialog(2);
	}
}
