package com.mivorio.dev710560.app779773;

/**
 * Fallback UI updater for when we can't load track info
 */
final class Audio297841_TrackInfoFallback implements Runnable {
	
	private final Audio297841 audio;
	private final AudioItem item;
	
	/**
	 * The constructor
	 * 
	 * @param audio the Audio297841 activity
	 * @param item the AudioItem represented by the track info
	 */
	Audio297841_TrackInfoFallback(Audio297841 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same end state as Audio297841_TrackInfoListener with null track info, but the loading
		// state is dismissed before the fields are set.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.dismissLoadingState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);		
	}
}
