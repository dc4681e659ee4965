/*
 * Opens dialog 2 after closing dialog 3, showing only the item's own title and description with
 * every other field blank.
 */
package com.mivorio.dev710560.app779773;

final class Audio297840_TrackInfoFallback implements Runnable
{
	final Audio297840 outer;
	final AudioItem item;
	
	Audio297840_TrackInfoFallback(Audio297840 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.removeTrackInfoDialog();
		// The request is cancelled before the fields are filled.
		this.outer.cancelTrackInfoRequest();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoText();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
