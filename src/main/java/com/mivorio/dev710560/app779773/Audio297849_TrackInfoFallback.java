package com.mivorio.dev710560.app779773;

final class Audio297849_TrackInfoFallback implements Runnable {
    final Audio297849 owner;
    final AudioItem item;

    Audio297849_TrackInfoFallback(final Audio297849 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Fallback path: only the title and description come from the item, and every other field is
        // blanked before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.clearGettingTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
