/*
 * Receives the tag lookup result for one audio item, fills the owner's track-info fields from it
 * and from the item, then swaps the progress dialog for the info dialog.
 */
package com.mivorio.dev710560.app779773;

final class Audio297829_TrackInfoListener implements TrackInfoListener
  {
  final Audio297829   owner;
  final AudioItem     item;

  Audio297829_TrackInfoListener(Audio297829 audio, AudioItem audioItem)
    {
    owner = audio;
    item = audioItem;
    }

  @Override
  public void onTrackInfo(TrackInfo trackInfo)
    {
    owner.removeDialog(Audio297829.DIALOG_GETTING_TRACK_INFO);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null result still opens the info dialog, with only the item's title and description set
    // and artist, album and year blank.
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
    // Audio297829_TrackInfoFallback resets before filling them.
    owner.clearTrackInfo();
    owner.showDialog(Audio297829.DIALOG_TRACK_INFO);
    }
  }
