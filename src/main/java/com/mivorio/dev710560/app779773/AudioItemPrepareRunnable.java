/*
 * Clears the progress dialog, resets the Audio297846 detail fields to the item's title and URI
 * with artist, album, year and description blank, then refreshes and shows the details dialog.
 */
package com.mivorio.dev710560.app779773;

final class AudioItemPrepareRunnable implements Runnable {
	
	final Audio297846 audio;
	final AudioItem item;
	
	AudioItemPrepareRunnable(Audio297846 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// dialog 3: progress, dialog 2: details
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.invalidateDetails();
		audio.detailTitle = item.title;
		audio.detailArtist = "";
		audio.detailAlbum = "";
		audio.detailYear = "";
		audio.detailDescription = "";
		audio.detailUrl = item.uri;
		audio.updateDetailDialog();
		// The flag is raised after updateDetailDialog and before the dialog is shown.
		audio.detailChanged = true;
		audio.showDialog(2);
	}
}
