package com.mivorio.dev710560.app779773;

final class TrackMetadataListener implements MetadataTask.ResultListener {
    final Audio297839 activity;
    final AudioItem item;
    TrackMetadataListener(Audio297839 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onMetadata(StreamMetadata track) {
        Audio297839.showTrackInfo(activity, item, track);
    }
    @Override
    public final void onError(String html, int error) {
        // Only errors -3 and -1 keep the returned HTML on the activity; every other code is
        // ignored.
        switch (error) {
            case -3 : // falls through
            case -1 : activity.lastHtml = html; break;
        }
    }
}
