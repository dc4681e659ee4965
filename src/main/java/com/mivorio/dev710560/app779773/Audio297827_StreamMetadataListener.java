package com.mivorio.dev710560.app779773;

/**
 * Relays metadata for one audio item back to the activity.
 */
final class Audio297827_StreamMetadataListener implements MetadataTask.ResultListener {
    final AudioItem val$audioItem;
    final Audio297827 this$0;
    
    Audio297827_StreamMetadataListener(Audio297827 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$audioItem = audioItem;
    }
    
    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.this$0.showTrackInfo(this.val$audioItem, metadata);
    }
    
    @Override
    public final void onError(String message, int statusCode) {
        // Only codes -3 and -1 store the message in lastBadHtml; every other code is ignored.
        switch (statusCode) {
        case -3:
        case -1:
            this.this$0.lastBadHtml = message;
            return;
        default:
            return;
        }
    }
}
