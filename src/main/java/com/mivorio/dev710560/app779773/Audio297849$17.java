package com.mivorio.dev710560.app779773;

final class Audio297849$17 implements TrackInfoListener {
    final Audio297849 this$0;
    final AudioItem val$a;

    Audio297849$17(final Audio297849 this$0, final AudioItem val) {
        this.this$0 = this$0;
        this.val$a = val;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dismisses dialog 3 first, and shows dialog 2 only after every info field is set.
        this.this$0.removeDialog(3);
        Audio297849.access$5100(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$a.url;
        Audio297849.access$4900(this.this$0);
        // Marked as loaded before dialog 2 is shown.
        this.this$0.trackInfoLoaded = true;
        Audio297849.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
