/*
 * Runnable that swaps the waiting dialog for the track-info dialog using only the item's own title
 * and description, blanking artist, album, year and comment, then flags the shared fields ready
 * before showing it.
 */
package com.mivorio.dev710560.app779773;

// Inner class relating to the display of track information
final class Audio297847_TrackInfoFallback implements Runnable {
	final Audio297847 audio;
	final AudioItem item;
	
	Audio297847_TrackInfoFallback(Audio297847 audio, AudioItem itm) {
		this.audio=audio;
		item = itm;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio297847.DIALOG_GETTING_TRACK_INFO);
		Audio297847.clearTrackFields(audio);
		Audio297847.prepareTrackDialog(audio);
		audio.trackInfoTitle = item.title;
		// No lookup result exists on this path, so these fields are cleared to empty strings.
		audio.trackInfoArtist="";
		audio.trackInfoAlbum="";
		audio.trackInfoYear="";
		audio.trackInfoComment="";
		audio.trackInfoDescription=item.description;
		Audio297847.updateTrackViews(audio);
		audio.trackInfoReady=true;
		audio.showDialog(Audio297847.DIALOG_TRACK_INFO);
	}
}
