/*
 * Fills the owner's track-info fields for one item from a lookup result and swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev710560.app779773;

final class Audio297831_TrackInfoListener implements TrackInfoListener {
	Audio297831_TrackInfoListener(Audio297831 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo data) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still shows dialog 2 with blank artist, album and year.
		if(data != null) {
			audio.trackInfoArtist = data.artist;
			audio.trackInfoAlbum = data.album;
			audio.trackInfoYear = data.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoText();
		audio.showDialog(2);
	}

	final Audio297831 audio;
	final AudioItem item;
}
