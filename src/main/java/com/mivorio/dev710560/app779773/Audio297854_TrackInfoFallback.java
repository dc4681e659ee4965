/*
 * Runnable that closes dialog 3 and opens dialog 2, filling the activity's track-info fields from
 * the track alone: title and description are kept, and artist, album, year and shoutcast are
 * blanked.
 */
package com.mivorio.dev710560.app779773;

final class Audio297854_TrackInfoFallback implements Runnable {
	final Audio297854 audio;
	final AudioItem track;

	Audio297854_TrackInfoFallback(Audio297854 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio297854.dismissTrackInfoProgress(audio);
		Audio297854.updateTrackInfoDisplay(audio);
		audio.trackInfoTitle = track.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = track.description;
		Audio297854.resetTrackInfoFields(audio);
		// The flag is set before showDialog(2), so it is already true when dialog 2 opens.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
