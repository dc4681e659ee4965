/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone, with title and
 * description from the item and the other fields set to empty strings. It then updates the views,
 * sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev710560.app779773;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio297839 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio297839 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Audio297839.resetTrackInfo(activity);

        Audio297839.clearTrackInfoState(activity);

        activity.trackInfoTitle       = item.title;
        activity.trackInfoArtist      = "";
        activity.trackInfoAlbum       = "";
        activity.trackInfoYear        = "";
        activity.trackInfoShoutcast   = "";
        activity.trackInfoDescription = item.description;

        Audio297839.updateTrackInfoViews(activity);

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
