package com.mivorio.dev710560.app779773;

/**
 * Fills the activity's track-info fields from loaded info for one audio item.
 */
final class Audio297827_TrackInfoListener implements TrackInfoListener {
    final AudioItem val$audioItem;
    final Audio297827 this$0;
    
    Audio297827_TrackInfoListener(Audio297827 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are rebuilt and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoUi();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null trackInfo still opens dialog 2, with artist, album and year blank.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateSeekBar();
        this.this$0.showDialog(2);
    }
}
