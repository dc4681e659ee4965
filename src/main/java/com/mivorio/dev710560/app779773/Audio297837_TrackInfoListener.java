/*
 * Listener that takes a track info lookup result and shows it: it closes the progress dialog,
 * clears the activity's track fields, fills them from the result and the audio item, refreshes the
 * text and opens the track info dialog.
 */
package com.mivorio.dev710560.app779773;

final class Audio297837_TrackInfoListener
implements TrackInfoListener {
    final Audio297837 activity;
    final AudioItem audioItem;

    Audio297837_TrackInfoListener(Audio297837 audio297837, AudioItem audioItem) {
        this.activity = audio297837;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audio297837.GETTING_TRACK_INFO_DIALOG);
        Audio297837.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and genre blank, while title
        // and description always come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoGenre = trackInfo.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio297837.updateTrackInfoText(this.activity);
        // trackInfoRequested is set and the pending request cancelled before dialog 2 is shown.
        this.activity.trackInfoRequested = true;
        Audio297837.cancelTrackInfoRequest(this.activity);
        this.activity.showDialog(Audio297837.TRACK_INFO_DIALOG);
    }
}
