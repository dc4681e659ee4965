package com.mivorio.dev710560.app779773;

/**
 * Fills the activity's track fields from the loaded info. Null info blanks artist, album and year,
 * but the title and description still come from the item.
 */
final class Audio297839$17 implements TrackInfoListener {
    final Audio297839 activity;
    final AudioItem item;

    Audio297839$17(Audio297839 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        activity.removeDialog(3);

        Audio297839.resetTrackInfo(activity);

        activity.trackTitle = item.title;

        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum  = info.album;
            activity.trackYear   = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum  = "";
            activity.trackYear   = "";
        }

        activity.trackShoutcast   = "";
        activity.trackDescription = item.description;

        Audio297839.updateTrackInfoViews(activity);

        activity.showingTrackInfo = true;

        Audio297839.clearTrackInfoState(activity);

        activity.showDialog(2);
    }
}
