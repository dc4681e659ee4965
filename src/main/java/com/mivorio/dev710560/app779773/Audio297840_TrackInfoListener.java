/*
 * Turns a tag lookup result for one AudioItem into the activity's track info fields, then closes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app779773;

final class Audio297840_TrackInfoListener implements TrackInfoListener
{
	final Audio297840 outer;
	final AudioItem item;
	
	Audio297840_TrackInfoListener(Audio297840 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this.outer.removeDialog(3);
		this.outer.removeTrackInfoDialog();
		this.outer.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackinfo != null)
		{
			this.outer.trackInfoArtist = trackinfo.artist;
			this.outer.trackInfoAlbum = trackinfo.album;
			this.outer.trackInfoYear = trackinfo.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.updateTrackInfoText();
		this.outer.showingTrackInfo = true;
		// Here the request is cancelled after the fields are set, not before as in the fallback.
		this.outer.cancelTrackInfoRequest();
		this.outer.showDialog(2);
	}
}
