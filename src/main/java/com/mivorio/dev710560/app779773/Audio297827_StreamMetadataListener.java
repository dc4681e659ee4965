/*
 * Forwards the outcome of a stream metadata fetch for one AudioItem to its Audio297827 activity. A
 * result goes to showTrackInfo together with the item, and an error with code -3 or -1 records the
 * given url in lastBadHtml.
 */
package com.mivorio.dev710560.app779773;

final class Audio297827_StreamMetadataListener implements MetadataTask.ResultListener {
    final AudioItem item;
    final Audio297827 owner;
    
    Audio297827_StreamMetadataListener(Audio297827 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(String url, int statusCode) {
        // Only codes -3 and -1 store the url in lastBadHtml; every other code is ignored.
        switch (statusCode) {
        case -3:
        case -1:
            this.owner.lastBadHtml = url;
            return;
        default:
            return;
        }
    }
}
