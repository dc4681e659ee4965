/*
 * Applies track info fetched for one AudioItem to its owner: it removes dialog 3, fills the
 * owner's current title, artist, album, artwork, description and url, resets the scroll, marks the
 * track as changed, and shows dialog 2.
 */
package com.mivorio.dev710560.app779773;

final class Audio297858_TrackInfoListener implements TrackInfoListener 
{
	Audio297858_TrackInfoListener(Audio297858 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
    	
		Audio297858.clearTrackInfoTask(this.owner);
		this.owner.currentTitle = this.item.title;

		// A null result leaves artist, album and artwork as empty strings rather than null.
		if( trackInfo != null )
		{
			this.owner.currentArtist = trackInfo.artist;
			this.owner.currentAlbum = trackInfo.album;
			this.owner.currentArtworkUrl = trackInfo.artworkUrl;				
		}
		else
		{
			this.owner.currentArtist = "";
			this.owner.currentAlbum = "";
			this.owner.currentArtworkUrl = "";				
		}
		
		this.owner.currentDescription = "";
		this.owner.currentUrl = this.item.uri;
		Audio297858.resetTrackInfoScroll(this.owner);
		this.owner.trackChanged = true;

		// Runs only after every field above is set.
		Audio297858.clearGettingTrackInfo(this.owner);					
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio297858 owner;
}
