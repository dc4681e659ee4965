/*
 * Passes a successful metadata result, together with the item, to the activity's showTrackInfo. On
 * error it keeps the returned page in lastHtml only for error types -3 and -1 and ignores every
 * other type.
 */
package com.mivorio.dev710560.app779773;

final class MetadataResultListener implements MetadataTask.ResultListener {
    final Audio297838
    activity;
    final AudioItem
    item;

    MetadataResultListener(Audio297838 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata( StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }
    @Override
    public final void onError(String page, int errorType) {
        switch (errorType) {
            case -3:
            case -1:
                activity.lastHtml = page;
                break;
        }
    }
}
