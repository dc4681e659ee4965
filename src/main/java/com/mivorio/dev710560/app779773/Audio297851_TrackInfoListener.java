/*
 * Receives the tag lookup for one AudioItem on an Audio297851 screen. It removes the working
 * dialog, hides the refresh action, fills the screen's track-info fields from the item and the
 * returned tags, and then opens the track info dialog.
 */
package com.mivorio.dev710560.app779773;

final class Audio297851_TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        owner.removeDialog(Audio297851.DIALOG_WORKING);
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, but the dialog still opens with the
        // item's title and description.
        if (track != null)
        {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast section is always blanked on this path, so onPrepareDialog hides it for
        // file and asset tracks.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // Here clearTrackInfo runs after the scroll is reset, while the Runnable variant runs it
        // first.
        owner.clearTrackInfo();
        owner.showDialog(Audio297851.DIALOG_TRACK_INFO);
    }

    Audio297851_TrackInfoListener(Audio297851 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    final Audio297851 owner;
    final AudioItem item;
}
