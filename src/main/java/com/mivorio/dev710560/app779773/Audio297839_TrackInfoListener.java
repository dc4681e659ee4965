/*
 * Fills the activity's track info fields for one AudioItem when a tag lookup ends, then replaces
 * the loading dialog with the track info dialog.
 */
package com.mivorio.dev710560.app779773;

final class Audio297839_TrackInfoListener implements TrackInfoListener {
    final Audio297839 activity;
    final AudioItem item;

    Audio297839_TrackInfoListener(Audio297839 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(Audio297839.GET_TRACK_INFO_DIALOG);

        Audio297839.resetTrackInfo(activity);

        activity.trackInfoTitle = item.title;

        // A null result still opens the dialog, showing the item's title and description with
        // artist, album and year blank.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum  = info.album;
            activity.trackInfoYear   = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum  = "";
            activity.trackInfoYear   = "";
        }

        // The shoutcast field is blank on this path.
        activity.trackInfoShoutcast   = "";
        activity.trackInfoDescription = item.description;

        Audio297839.updateTrackInfoViews(activity);

        activity.showingTrackInfo = true;

        Audio297839.clearTrackInfoState(activity);

        activity.showDialog(Audio297839.TRACK_INFO_DIALOG);
    }
}
