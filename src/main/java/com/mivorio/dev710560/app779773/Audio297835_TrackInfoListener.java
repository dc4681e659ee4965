/*
 * Takes the result of a tag lookup for one item and copies it into the audio screen's track-info
 * fields, then swaps progress dialog 3 for info dialog 2. The item supplies the name and location;
 * the result supplies artist, title and album.
 */
package com.mivorio.dev710560.app779773;

final class Audio297835_TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ Audio297835 audio;
    final /* synthetic */ AudioItem item;

    Audio297835_TrackInfoListener(Audio297835 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio297835.clearTrackInfoTask(this.audio);
        this.audio.trackInfoName = this.item.title;
        // A null result leaves the three tag fields as empty strings, not null, just as the
        // fallback does.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoTitle = trackInfo.title;
            this.audio.trackInfoAlbum = trackInfo.album;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoTitle = "";
            this.audio.trackInfoAlbum = "";
        }
        this.audio.trackInfoNotes = "";
        this.audio.trackInfoLocation = this.item.uri;
        Audio297835.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        Audio297835.clearGettingTrackInfo(this.audio);
        this.audio.showDialog(2);
    }
}
