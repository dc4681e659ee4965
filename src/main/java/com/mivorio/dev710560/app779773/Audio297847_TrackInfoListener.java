/*
 * Turns a track-info lookup result into the track-info dialog by removing the waiting dialog,
 * filling the activity's shared trackInfo fields from the item and result, refreshing views,
 * flagging ready and showing it.
 */
package com.mivorio.dev710560.app779773;

// Inner class relating to the display of track information
final class Audio297847_TrackInfoListener implements TrackInfoListener {
	final Audio297847 audio;
	final AudioItem item;
	
	Audio297847_TrackInfoListener(Audio297847 audio, AudioItem itm) {
		this.audio=audio;
		item = itm;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		audio.removeDialog(Audio297847.DIALOG_GETTING_TRACK_INFO);
		Audio297847.clearTrackFields(audio);
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// instead.
		if (track != null) {
			audio.trackInfoArtist = track.artist;
			audio.trackInfoAlbum = track.album;
			audio.trackInfoYear = track.year;
		} else {
			audio.trackInfoArtist="";
			audio.trackInfoAlbum="";
			audio.trackInfoYear="";
		}
		audio.trackInfoComment="";
		audio.trackInfoDescription=item.description;
		Audio297847.updateTrackViews(audio);
		audio.trackInfoReady=true;
		Audio297847.prepareTrackDialog(audio);
		audio.showDialog(Audio297847.DIALOG_TRACK_INFO);
	}
}
