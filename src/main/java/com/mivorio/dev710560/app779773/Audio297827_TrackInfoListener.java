/*
 * Receives a finished track info lookup for one AudioItem and shows it in the Audio297827
 * activity. Dialog 3 is removed, and the title and description come from the item. Artist, album
 * and year come from the TrackInfo, or are empty strings when it is null. Every field is set
 * before updateTrackInfoViews runs, and showingTrackInfo is set before dialog 2 is shown.
 */
package com.mivorio.dev710560.app779773;

final class Audio297827_TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio297827 owner;
    
    Audio297827_TrackInfoListener(Audio297827 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoUi();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.updateSeekBar();
        this.owner.showDialog(2);
    }
}
