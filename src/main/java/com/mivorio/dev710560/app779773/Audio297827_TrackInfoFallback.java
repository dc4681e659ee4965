package com.mivorio.dev710560.app779773;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are blank.
 */
final class Audio297827_TrackInfoFallback implements Runnable {
    final AudioItem val$audioItem;
    final Audio297827 this$0;
    
    Audio297827_TrackInfoFallback(Audio297827 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoUi();
        // Unlike the loaded-info path, playback views are refreshed here before showingTrackInfo
        // is set.
        this.this$0.updateSeekBar();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
