/*
 * Fills the Audio297846 details for one AudioItem once track info arrives: title and URI come from
 * the item, and artist, album and year come from the track info, or are blank when it is null. It
 * then replaces the progress dialog with the details dialog.
 */
package com.mivorio.dev710560.app779773;

final class AudioItemTrackInfoListener implements TrackInfoListener {
	
	final Audio297846 audio;
	final AudioItem item;
	
	AudioItemTrackInfoListener(Audio297846 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: progress, dialog 2: details
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.detailTitle = item.title;
		if (trackInfo != null) {
			audio.detailArtist = trackInfo.artist;
			audio.detailAlbum = trackInfo.album;
			audio.detailYear = trackInfo.year;
		} else {
			audio.detailArtist = "";
			audio.detailAlbum = "";
			audio.detailYear = "";
		}
		audio.detailDescription = "";
		audio.detailUrl = item.uri;	
		audio.updateDetailDialog();
		audio.detailChanged = true;
		// Unlike the prepare runnable, this class invalidates the details after the fields are set
		// rather than before.
		audio.invalidateDetails();
		audio.showDialog(2);
	}
}
