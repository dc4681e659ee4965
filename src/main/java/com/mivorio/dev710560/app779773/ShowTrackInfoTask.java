/*
 * Closes dialog 3 and the player on the given Audio297848, fills its track-info fields from the
 * item's title and description with the others blank, resets download progress, and shows dialog
 * 2.
 */
package com.mivorio.dev710560.app779773;

final class ShowTrackInfoTask implements Runnable {
	final AudioItem item;
	final Audio297848 audio;

	public ShowTrackInfoTask(Audio297848 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		audio.removeDialog(3);
		Audio297848.cancelPlayerListener(audio);

		Audio297848.hidePlayer(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio297848.resetOngoingDownladProgress(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
