package com.mivorio.dev710560.app779773;

final class Audio297849_TrackInfoListener implements TrackInfoListener {
    final Audio297849 this$0;
    final AudioItem val$a;

    Audio297849_TrackInfoListener(final Audio297849 this$0, final AudioItem val) {
        this.this$0 = this$0;
        this.val$a = val;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dismisses dialog 3 first, and shows dialog 2 only after every info field is set.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.resetTrackInfoScroll();
        // Marked as loaded before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.clearGettingTrackInfo();
        this.this$0.showDialog(2);
    }
}
