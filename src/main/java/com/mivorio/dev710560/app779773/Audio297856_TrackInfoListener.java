/*
 * Applies a finished tag lookup for one item to an Audio297856 screen: it removes progress dialog
 * 3, calls clearTrackInfoTask, fills the info fields, resets the scroll, marks the info as showing
 * and opens dialog 2. A null result leaves artist, album and year empty. The title and description
 * come from the item, and the stream section is emptied.
 */
package com.mivorio.dev710560.app779773;

final class Audio297856_TrackInfoListener implements TrackInfoListener {
    final        Audio297856 owner;
    final        AudioItem item;

    Audio297856_TrackInfoListener(Audio297856 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingTrackInfoItem();
        owner.showDialog(2);
    }
}
