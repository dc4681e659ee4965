/*
 * Fills the activity's track-info fields from the item's title and description, plus artist, album
 * and year from the loaded TrackInfo, then refreshes the views, prepares the dialog and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev710560.app779773;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio297838
    activity;
    final AudioItem
    item;

    TrackInfoLoadedListener(Audio297838 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year empty rather than
        // null.
        if( trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
