/*
 * Receives the tag lookup result for one audio item, fills the owner's track-info fields, and
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev710560.app779773;

final class Audio297830_TrackInfoListener implements TrackInfoListener
  {
  final Audio297830   owner;
  final AudioItem     item;

  Audio297830_TrackInfoListener(Audio297830 audio, AudioItem audioItem)
    {
    owner = audio;
    item = audioItem;
    }

  @Override
  public void onTrackInfo(TrackInfo trackInfo)
    {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null result still opens dialog 2, with only the item's title and description set.
    if(trackInfo != null)
      {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
      }
    else
      {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    // Reset runs here after the fields are filled, while the Runnable in
    // Audio297830_TrackInfoFallback resets before filling them.
    owner.clearTrackInfo();
    owner.showDialog(2);
    }
  }
