/*
 * Runs on the activity to close dialog 3, drop the pending track-info task and item, and open
 * dialog 2. That dialog shows only the item's own title and description, with artist, album, year
 * and Shoutcast blanked.
 */
package com.mivorio.dev710560.app779773;

final class TrackInfoFallback implements Runnable {

    final Audio297853 activity;
    final AudioItem item;
    
	TrackInfoFallback(Audio297853 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.clearTrackInfoItem();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
