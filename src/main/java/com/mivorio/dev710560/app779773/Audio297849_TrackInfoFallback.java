package com.mivorio.dev710560.app779773;

final class Audio297849_TrackInfoFallback implements Runnable {
    final Audio297849 this$0;
    final AudioItem val$a;

    Audio297849_TrackInfoFallback(final Audio297849 this$0, final AudioItem val) {
        this.this$0 = this$0;
        this.val$a = val;
    }
    
    @Override
    public final void run() {
        // Fallback path: only the title and description come from the item, and every other field is
        // blanked before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.clearGettingTrackInfo();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
