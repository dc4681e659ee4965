package com.mivorio.dev710560.app779773;

final class Audio297851_TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        this$0.removeDialog(3);
        this$0.hideRefreshAction();
        this$0.trackInfoTitle = val$item.title;
        // With no track, artist, album and year are blanked so values from an earlier item are not
        // shown.
        if (track != null)
        {
            this$0.trackInfoArtist = track.artist;
            this$0.trackInfoAlbum = track.album;
            this$0.trackInfoYear = track.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always blank here, even when a track is present.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        // Here clearTrackInfo runs after the scroll is reset, while the Runnable variant runs it
        // first.
        this$0.clearTrackInfo();
        this$0.showDialog(2);
    }

    Audio297851_TrackInfoListener(Audio297851 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }

    final Audio297851 this$0;
    final AudioItem val$item;
}
