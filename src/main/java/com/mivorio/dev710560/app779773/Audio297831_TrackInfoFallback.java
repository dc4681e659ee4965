/*
 * Runnable that shows dialog 2 for one item with only its title and description, clearing the
 * other fields.
 */
package com.mivorio.dev710560.app779773;

final class Audio297831_TrackInfoFallback implements Runnable {
	Audio297831_TrackInfoFallback(Audio297831 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// updateTrackInfoText runs once after the reset and again after the fields are assigned.
		audio.updateTrackInfoText();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio297831 audio;
	final AudioItem item;
}
