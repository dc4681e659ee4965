package com.mivorio.dev710560.app779773;

/**
 * Shows the track info dialog for an {@link AudioItem} once a track info
 * lookup has finished.
 */
final class Audio297833_TrackInfoListener implements TrackInfoListener
{
	/** The parent activity */
	private final Audio297833 owner;
	/** The item we are fetching info for */
	private final AudioItem item;

	/**
	 * Create a handler for the track info fetch of this item.
	 * 
	 * @param owner The parent activity.
	 * @param item The item we fetch info for.
	 */
	Audio297833_TrackInfoListener(Audio297833 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.cancelTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// A null info clears artist, album and year, so values from an earlier item are not shown
		// for this one.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are applied and the dialog refreshed before showDialog(2), so the dialog
		// opens with this item's values.
		owner.applyTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoDialog();
		owner.showDialog(2);
	}


}
