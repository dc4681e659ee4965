package com.mivorio.dev710560.app779773;

final class Audio297849_StreamMetadataListener implements MetadataTask.ResultListener {
    final Audio297849 this$0;
    final AudioItem val$a;

    Audio297849_StreamMetadataListener(final Audio297849 this$0, final AudioItem val) {
        this.this$0 = this$0;
        this.val$a = val;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$a, trackMetadata);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message for the activity. All other codes are ignored.
        switch (code) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = message;
                break;
            }
            default: {
                break;
            }
        }
    }
}
