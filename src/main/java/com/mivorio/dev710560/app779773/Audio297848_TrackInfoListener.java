/*
 * Receives the tag lookup for one AudioItem on an Audio297848 screen. It closes dialog 3, copies
 * the item's title and description and any artist, album and genre tags into the screen's
 * track-info fields, then hides the player and opens dialog 2.
 */
package com.mivorio.dev710560.app779773;

final class Audio297848_TrackInfoListener implements
		com.mivorio.dev710560.app779773.TrackInfoListener {
	final AudioItem item;
	final Audio297848 audio;

	public Audio297848_TrackInfoListener(Audio297848 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio297848.cancelPlayerListener(audio);

		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.genre;
		} else {
			// A null result still opens dialog 2, with only the item's title and description
			// filled in.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio297848.resetOngoingDownladProgress(audio);
		audio.showingTrackInfo = true;
		Audio297848.hidePlayer(audio);
		audio.showDialog(2);
	}
}
