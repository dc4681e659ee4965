/*
 * Fills the activity's track-info fields from the item alone, title and description with the other
 * fields blank, then refreshes the views and swaps dialog 3 for dialog 2. Unlike
 * TrackInfoLoadedListener, it prepares the dialog before setting the values.
 */
package com.mivorio.dev710560.app779773;

final class FallbackTrackInfoTask implements Runnable {
    final Audio297838
    activity;
    final AudioItem
    item;

    FallbackTrackInfoTask(Audio297838 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
