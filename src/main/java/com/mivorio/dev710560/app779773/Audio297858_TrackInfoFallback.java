package com.mivorio.dev710560.app779773;

/**
 * Switches to item without track info, leaving artist, album, artwork and description empty.
 * Unlike Audio297858_TrackInfoListener, clearGettingTrackInfo runs before the fields are set.
 */
final class Audio297858_TrackInfoFallback implements Runnable 
{
    Audio297858_TrackInfoFallback(Audio297858 target$, AudioItem item)
    {
        super();
        this.target$ = target$;
        this.item = item;
    }

    @Override
    public final void run()
    {
        target$.removeDialog(3);
    	
		Audio297858.clearTrackInfoTask(this.target$);

		Audio297858.clearGettingTrackInfo(this.target$);					
		
		this.target$.currentTitle = this.item.title;
		this.target$.currentArtist = "";
		this.target$.currentAlbum = "";
		this.target$.currentArtworkUrl = "";				
		this.target$.currentDescription = "";
		this.target$.currentUrl = this.item.uri;
		Audio297858.resetTrackInfoScroll(this.target$);
		this.target$.trackChanged = true;

		target$.showDialog(2);    
    }

    final AudioItem item;
    final Audio297858 target$;
}
