package com.mivorio.dev710560.app779773;

final class Audio297831$17 implements TrackInfoListener {
	Audio297831$17(Audio297831 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo data) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackTitle = item.title;
		if(data != null) {
			audio.trackArtist = data.artist;
			audio.trackAlbum = data.album;
			audio.trackYear = data.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
	}

	final Audio297831 audio;
	final AudioItem item;
}
