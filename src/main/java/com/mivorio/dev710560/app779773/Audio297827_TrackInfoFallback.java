/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem, using only the item's own
 * title and description. Artist, album, year and shoutcast are set to empty strings. All fields
 * are set before updateTrackInfoViews and showDialog run, so the views show this item.
 */
package com.mivorio.dev710560.app779773;

final class Audio297827_TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio297827 owner;
    
    Audio297827_TrackInfoFallback(Audio297827 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoUi();
        this.owner.updateSeekBar();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
