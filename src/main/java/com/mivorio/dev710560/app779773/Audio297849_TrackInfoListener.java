/*
 * Receives the tags read for one AudioItem, copies them into the owning Audio297849's track-info
 * fields, then opens dialog 2. The title and description always come from the item. Artist, album
 * and year come from the TrackInfo when it is not null.
 */
package com.mivorio.dev710560.app779773;

final class Audio297849_TrackInfoListener implements TrackInfoListener {
    final Audio297849 owner;
    final AudioItem item;

    Audio297849_TrackInfoListener(final Audio297849 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dismisses dialog 3 first, and shows dialog 2 only after every info field is set.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with the three tag fields set to empty strings so
        // values from an earlier track do not remain.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        // Marked as loaded before dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        this.owner.clearGettingTrackInfo();
        this.owner.showDialog(2);
    }
}
