package com.mivorio.dev710560.app779773;

/**
 * Listener for notification that track info was loaded
 */
final class Audio297841_TrackInfoListener implements TrackInfoListener {
	
	private final Audio297841 audio;
	private final AudioItem item;
	
	/**
	 * The constructor
	 * 
	 * @param audio the Audio297841 activity
	 * @param item the AudioItem that we got track info for
	 */
	Audio297841_TrackInfoListener(Audio297841 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Callback for track info loaded event
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first. Dialog 2 is shown only after the views are refreshed, so it
		// opens with the new values.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// With null track info, artist, album and year are set to empty strings.
		if (trackInfo != null) {
			audio.trackInfoArtist  = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear  = trackInfo.year;
		} else {
			audio.trackInfoArtist  = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear  = "";			
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		
		audio.showingTrackInfo = true;
		
		audio.dismissLoadingState();
		audio.showDialog(2);
	}
}
