package com.mivorio.dev710560.app779773;

final class Audio297851_TrackInfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        // Shows only the item's title and description. Every other track field is blanked before
        // the scroll is reset.
        owner.removeDialog(Audio297851.DIALOG_WORKING);
        owner.hideRefreshAction();
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio297851.DIALOG_TRACK_INFO);
    }

    Audio297851_TrackInfoFallback(Audio297851 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    final Audio297851 owner;
    final AudioItem item;
}
