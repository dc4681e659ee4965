package com.mivorio.dev710560.app779773;

final class Audio297851_TrackInfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        // Shows only the item's title and description. Every other track field is blanked before
        // the scroll is reset.
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio297851_TrackInfoFallback(Audio297851 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }

    final Audio297851 this$0;
    final AudioItem val$item;
}
