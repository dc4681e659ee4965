/*
 * Runnable that swaps the getting-track-info dialog for the track info dialog of one AudioItem.
 * The dialog is filled from the item's title and description, with empty artist, album, year and
 * shoutcast values.
 */
package com.mivorio.dev710560.app779773;

final class Audio297829_TrackInfoFallback implements Runnable
  {
  final Audio297829   owner;
  final AudioItem     item;

  Audio297829_TrackInfoFallback(Audio297829 audio, AudioItem audioItem)
    {
    owner = audio;
    item = audioItem;
    }

  public void run()
    {
    owner.removeDialog(Audio297829.DIALOG_GETTING_TRACK_INFO);
    owner.clearTrackInfo();
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio297829.DIALOG_TRACK_INFO);
    }
  }
