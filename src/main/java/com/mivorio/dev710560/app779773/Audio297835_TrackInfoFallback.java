/*
 * Runs when an item's tags cannot be read: the audio screen's track-info fields are filled from
 * the item alone (its title as the name, its uri as the location), then progress dialog 3 is
 * swapped for info dialog 2.
 */
package com.mivorio.dev710560.app779773;

final class Audio297835_TrackInfoFallback implements Runnable {
    final /* synthetic */ Audio297835 audio;
    final /* synthetic */ AudioItem item;

    Audio297835_TrackInfoFallback(Audio297835 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio297835.clearTrackInfoTask(this.audio);
        Audio297835.clearGettingTrackInfo(this.audio);
        this.audio.trackInfoName = this.item.title;
        // Blanks replace tags left over from an earlier track.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoTitle = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoNotes = "";
        this.audio.trackInfoLocation = this.item.uri;
        Audio297835.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
