/*
 * Runnable that closes dialog 3 on the owning activity and opens dialog 2 instead. Before that it
 * clears the activity's track-info task and pending item and loads the track-info fields from this
 * one item.
 */
package com.mivorio.dev710560.app779773;

final class Audio297856_TrackInfoFallback implements Runnable {
    final        Audio297856 owner;
    final        AudioItem item;

    Audio297856_TrackInfoFallback(Audio297856 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /**
     * Shows the item's own title and description with every other field blank, without a lookup.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.clearPendingTrackInfoItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // The flag is set before showDialog(2), so it is already true when dialog 2 opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
