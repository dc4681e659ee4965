/*
 * Hands the outcome of a stream metadata lookup for one AudioItem back to the activity that
 * started it, keeping the item so the result is shown against it.
 */
package com.mivorio.dev710560.app779773;

final class Audio297845_StreamMetadataListener implements MetadataTask.ResultListener {
	
	Audio297845_StreamMetadataListener(Audio297845 act, AudioItem audioItem) {
		this.owner = act;
		this.item = audioItem;
	}
	
	final Audio297845 owner;
	final AudioItem item;

	 @Override
	 public final void onMetadata(StreamMetadata metadata) {
		 owner.showTrackInfo(item, metadata);
	 	}

	 @Override
	 public final void onError(String url, int code) {
		 // Only codes -3 and -1 keep the url. Other codes are dropped.
		 switch (code) {
		 case -3:
			owner.lastBadHtml = url;
			break;
		case -1:
			owner.lastBadHtml = url;
			break;
		 }
	 }
}
