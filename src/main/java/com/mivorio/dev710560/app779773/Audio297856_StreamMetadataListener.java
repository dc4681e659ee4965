/*
 * Passes a stream metadata lookup's outcome for one item to an Audio297856 screen: metadata goes
 * to its showTrackInfo, and error codes -1 and -3 store the task's string in lastBadHtml, while
 * other codes are dropped.
 */
package com.mivorio.dev710560.app779773;

final class Audio297856_StreamMetadataListener implements MetadataTask.ResultListener {
    final        Audio297856 owner;
    final        AudioItem item;

    Audio297856_StreamMetadataListener(Audio297856 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        owner.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case -1:
            case -3:
                owner.lastBadHtml = url;
                break;
        }
    }
}
