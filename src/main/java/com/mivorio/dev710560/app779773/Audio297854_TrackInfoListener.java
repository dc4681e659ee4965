/*
 * Handles a finished tag lookup for one track on an Audio297854 screen: it removes progress dialog
 * 3, fills the info fields and then shows dialog 2. A null result leaves artist, album and year
 * empty, the stream section is cleared, and the title and description come from the track.
 */
package com.mivorio.dev710560.app779773;

final class Audio297854_TrackInfoListener implements TrackInfoListener {
	final Audio297854 audio;
	final AudioItem track;

	Audio297854_TrackInfoListener(Audio297854 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio297854.dismissTrackInfoProgress(audio);
		audio.trackInfoTitle = track.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		Audio297854.resetTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio297854.updateTrackInfoDisplay(audio);
		audio.showDialog(2);
	}
}
