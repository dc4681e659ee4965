/*
 * Receives the tag lookup result for one item, removes the owner's dialog 3 and shows dialog 2
 * with the new fields. Title and description always come from the item. Artist, album and year
 * come from the result, or are blanked when the result is null. Unlike the fallback runnable,
 * refreshTrackViews runs only after every field is set.
 */
package com.mivorio.dev710560.app779773;

final class Audio297857_TrackInfoListener implements TrackInfoListener {
	final Audio297857 owner;
	final AudioItem item;

	Audio297857_TrackInfoListener(Audio297857 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		Audio297857.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio297857.updateTrackInfoText(owner);
		owner.showingTrackInfo = true;
		Audio297857.refreshTrackViews(owner);
		owner.showDialog(2);
	}
}
