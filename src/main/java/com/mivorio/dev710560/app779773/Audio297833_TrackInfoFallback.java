package com.mivorio.dev710560.app779773;

/**
 * Fallback that shows the track info dialog for an {@link AudioItem} with
 * only its own title and description and empty artist, album and year.
 */
final class Audio297833_TrackInfoFallback implements Runnable
{
	/** The parent activity */
	private final Audio297833 owner;
	/** The item to show */
	private final AudioItem item;

	/**
	 * Creates a new fallback.
	 * 
	 * @param owner The parent activity.
	 * @param item The item we couldn't find info for.
	 */
	Audio297833_TrackInfoFallback(Audio297833 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoLookup();
		owner.refreshTrackInfoDialog();
		// Only the item's own title and description are kept. The other fields are cleared so
		// nothing from an earlier lookup remains.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are applied only after all of them are set, and before showDialog(2) opens
		// the dialog.
		owner.applyTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
