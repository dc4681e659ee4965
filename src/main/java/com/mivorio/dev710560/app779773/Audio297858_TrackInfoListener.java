package com.mivorio.dev710560.app779773;

/**
 * On track info for item, closes dialog 3, sets the current track fields, marks trackChanged and
 * shows dialog 2.
 */
final class Audio297858_TrackInfoListener implements TrackInfoListener 
{
	Audio297858_TrackInfoListener(Audio297858 target$, AudioItem item)
	{
		super();
		this.target$ = target$;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		target$.removeDialog(3);
    	
		Audio297858.clearTrackInfoTask(this.target$);
		this.target$.currentTitle = this.item.title;

		if( trackInfo != null )
		{
			this.target$.currentArtist = trackInfo.artist;
			this.target$.currentAlbum = trackInfo.album;
			this.target$.currentArtworkUrl = trackInfo.artworkUrl;				
		}
		else
		{
			// Without track info these become empty strings, not null.
			this.target$.currentArtist = "";
			this.target$.currentAlbum = "";
			this.target$.currentArtworkUrl = "";				
		}
		
		this.target$.currentDescription = "";
		this.target$.currentUrl = this.item.uri;
		Audio297858.resetTrackInfoScroll(this.target$);
		this.target$.trackChanged = true;

		Audio297858.clearGettingTrackInfo(this.target$);					
		target$.showDialog(2);
	}

	final AudioItem item;
	final Audio297858 target$;
}
