package com.mivorio.dev710560.app779773;

/**
 * Switches to item without track info, leaving artist, album, artwork and description empty.
 * Unlike Audio297858_TrackInfoListener, clearGettingTrackInfo runs before the fields are set.
 */
final class Audio297858_TrackInfoFallback implements Runnable 
{
    Audio297858_TrackInfoFallback(Audio297858 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
    	
		Audio297858.clearTrackInfoTask(this.owner);

		Audio297858.clearGettingTrackInfo(this.owner);					
		
		this.owner.currentTitle = this.item.title;
		this.owner.currentArtist = "";
		this.owner.currentAlbum = "";
		this.owner.currentArtworkUrl = "";				
		this.owner.currentDescription = "";
		this.owner.currentUrl = this.item.uri;
		Audio297858.resetTrackInfoScroll(this.owner);
		this.owner.trackChanged = true;

		owner.showDialog(2);    
    }

    final AudioItem item;
    final Audio297858 owner;
}
