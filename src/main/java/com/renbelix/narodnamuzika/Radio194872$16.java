/*
 * Callback that fills the activity's track-info fields for one audio item from a looked-up
 * TrackInfo, after removing dialog 3 and the loading indicator, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194872$16
  implements TrackInfoCallback
{
  final Radio194872 radio;
  final AudioItem item;

  Radio194872$16(Radio194872 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    Radio194872 activity = this.radio;
    activity.removeDialog(3);
    activity.dismissLoading();
    this.radio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.resetTrackInfoViews();
    this.radio.showDialog(2);
  }
}
