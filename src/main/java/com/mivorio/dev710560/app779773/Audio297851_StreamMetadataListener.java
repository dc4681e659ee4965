/*
 * Carries the outcome of a metadata fetch for one AudioItem back to its Audio297851 owner.
 * Metadata goes to showTrackInfo together with the captured item, and errors can only update
 * lastBadHtml.
 */
package com.mivorio.dev710560.app779773;

final class Audio297851_StreamMetadataListener
    implements MetadataTask.ResultListener
{

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errid)
    {
        // Only error ids -3 and -1 keep the html in lastBadHtml. Every other id is ignored.
        switch (errid)
        {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;

        default:
            break;
        }
    }

    Audio297851_StreamMetadataListener(Audio297851 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    final Audio297851 owner;
    final AudioItem item;
}
