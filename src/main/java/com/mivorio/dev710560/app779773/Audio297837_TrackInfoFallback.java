/*
 * Runnable that shows track info built from the audio item alone: it closes the progress dialog,
 * clears the fields and cancels the pending request, then refreshes the text and opens the track
 * info dialog.
 */
package com.mivorio.dev710560.app779773;

final class Audio297837_TrackInfoFallback
implements Runnable {
    final Audio297837 activity;
    final AudioItem audioItem;

    Audio297837_TrackInfoFallback(Audio297837 audio297837, AudioItem audioItem) {
        this.activity = audio297837;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio297837.GETTING_TRACK_INFO_DIALOG);
        Audio297837.clearTrackInfo(this.activity);
        Audio297837.cancelTrackInfoRequest(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        // Only title and description come from the item; artist, album, genre and comment are left
        // empty.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio297837.updateTrackInfoText(this.activity);
        this.activity.trackInfoRequested = true;
        this.activity.showDialog(Audio297837.TRACK_INFO_DIALOG);
    }
}
