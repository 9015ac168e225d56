/*
 * When track details arrive, closes dialog 3, fills the activity's track-info fields from the item
 * and the details, refreshes the views, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195558$16
  implements TrackInfoCallback
{
  final Radio195558 radio;
  final AudioItem item;

  Radio195558$16(Radio195558 radio195558, AudioItem paramAudioItem)
  {
    this.radio = radio195558;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDetailsLoaded(TrackInfo info)
  {
    this.radio.removeDialog(3);
    Radio195558.clearTrackInfo(radio);
    radio.trackInfoTitle = item.title;
    // A null info still opens the dialog, with artist, album and year left empty.
    if (info != null) {
        radio.trackInfoArtist = info.artist;
        radio.trackInfoAlbum = info.album;
        radio.trackInfoYear = info.year;
    }
    else {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.artist;
    Radio195558.refreshTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    Radio195558.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
    return;
  }
}
