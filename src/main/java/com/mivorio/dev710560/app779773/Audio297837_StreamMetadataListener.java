package com.mivorio.dev710560.app779773;

final class Audio297837_StreamMetadataListener
implements MetadataTask.ResultListener {
    final Audio297837 activity;
    final AudioItem audioItem;

    Audio297837_StreamMetadataListener(Audio297837 audio297837, AudioItem audioItem) {
        this.activity = audio297837;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.activity.handleStreamMetadata(this.audioItem, streamMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url. Both fall through to the return, and any other
        // code is ignored.
        switch (code) {
            case -3: 
            case -1: {
                this.activity.lastBadHtml = url;
            }
            default: {
                return;
            }
        }
    }
}
