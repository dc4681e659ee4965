package com.mivorio.dev710560.app779773;

final class Audio297849$18 implements Runnable {
    final Audio297849 this$0;
    final AudioItem val$a;

    Audio297849$18(final Audio297849 this$0, final AudioItem val) {
        this.this$0 = this$0;
        this.val$a = val;
    }
    
    @Override
    public final void run() {
        // Fallback path: only the title and URL come from the item, and every other field is
        // blanked before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio297849.access$5100(this.this$0);
        Audio297849.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$a.url;
        Audio297849.access$4900(this.this$0);
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
