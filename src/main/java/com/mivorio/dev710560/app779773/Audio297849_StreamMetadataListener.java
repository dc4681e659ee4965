/*
 * Handles the result of a metadata fetch for one AudioItem. On success the metadata and the item
 * captured at construction are passed to the owning Audio297849's showTrackInfo. A failure can
 * only update the owner's lastBadHtml field.
 */
package com.mivorio.dev710560.app779773;

final class Audio297849_StreamMetadataListener implements MetadataTask.ResultListener {
    final Audio297849 owner;
    final AudioItem item;

    Audio297849_StreamMetadataListener(final Audio297849 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata trackMetadata) {
        // The item passed on is the one fixed when this listener was built, so each listener
        // serves a single request.
        this.owner.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep the url for the activity. All other codes are ignored.
        switch (code) {
            case -3:
            case -1: {
                this.owner.lastBadHtml = url;
                break;
            }
            default: {
                break;
            }
        }
    }
}
