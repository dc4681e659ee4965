/*
 * Passes the metadata fetched for one AudioItem to its Audio297852 owner through
 * showStreamMetadata; an error changes owner state only for codes -3 and -1, and every other code
 * is dropped.
 */
package com.mivorio.dev710560.app779773;

final class Audio297852_StreamMetadataListener implements MetadataTask.ResultListener {

	final Audio297852 owner;
	final AudioItem item;
	
	Audio297852_StreamMetadataListener(Audio297852 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
			
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showStreamMetadata(item, metadata); 
	}

	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			// Keep the raw response for these result codes.
			owner.lastBadHtml = html; 
			break;
		default:
			break;
		}		
	}

}
