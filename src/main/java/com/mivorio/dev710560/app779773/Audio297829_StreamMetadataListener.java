/*
 * Passes stream metadata for one AudioItem to Audio297829.showTrackInfo. On error, codes -3 and -1
 * store the given html string in lastBadHtml, and every other code does nothing.
 */
package com.mivorio.dev710560.app779773;

final class Audio297829_StreamMetadataListener implements MetadataTask.ResultListener
  {
  final Audio297829   owner;
  final AudioItem     item;

  Audio297829_StreamMetadataListener(Audio297829 audio, AudioItem audioItem)
    {
    owner = audio;
    item = audioItem;
    }

  @Override
  public void onMetadata(StreamMetadata metadata)
    {
    owner.showTrackInfo(item, metadata);
    }

  @Override
  public void onError(String html, int code)
    {
    switch(code)
      {
      default:
        break;
      case -3:
      case -1:
        owner.lastBadHtml = html;
      }
    }
  }
