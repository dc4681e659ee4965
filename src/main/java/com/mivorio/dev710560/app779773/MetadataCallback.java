/*
 * Passes a metadata lookup for one AudioItem back to its activity, which shows the track info.
 */
package com.mivorio.dev710560.app779773;

final class MetadataCallback implements MetadataTask.ResultListener {
        		        		
    private final Audio297853 activity;
    private final AudioItem item;
    
    /**
     * @param activity the activity showing the metadata.
     * @param item the audio item.
     */
    MetadataCallback(Audio297853 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
	@Override
	public final void onMetadata(StreamMetadata metadata) {
	    activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
	    // Only error codes -3 and -1 record the URL in lastBadHtml. Any other error code is
	    // ignored and nothing is shown.
	    if (errorCode == -3 || errorCode == -1) {
	        activity.lastBadHtml = url;
	    }
	}
}
