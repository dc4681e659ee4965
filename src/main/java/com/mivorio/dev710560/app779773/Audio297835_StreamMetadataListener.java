package com.mivorio.dev710560.app779773;

final class Audio297835_StreamMetadataListener implements MetadataTask.ResultListener {
    final /* synthetic */ Audio297835 audio;
    final /* synthetic */ AudioItem item;

    Audio297835_StreamMetadataListener(Audio297835 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio297835.showTrackInfo(this.audio, this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the url in lastBadHtml. Any other error code is
        // dropped without a trace.
        switch (errorCode) {
            case -3:
            case -1:
                this.audio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
