/*
 * Receives a track-info lookup result for one AudioItem, copies it into the activity's track-info
 * fields next to the item's own title and description, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev710560.app779773;

final class TrackInfoReceiver implements TrackInfoListener {

    final Audio297853 activity;
    final AudioItem item;

	TrackInfoReceiver(Audio297853 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// A null info blanks artist, album and year instead of failing, so the dialog still opens
		// with the item's title and description.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoItem();
		activity.showDialog(2);
	}
}
