/*
 * Runnable that shows the track-info dialog for an item when only its title and artist are known,
 * blanking every other field.
 */
package com.renbelix.narodnamuzika;

final class Radio195558$17
  implements Runnable
{
  final Radio195558 radio;
  final AudioItem item;

  Radio195558$17(Radio195558 radio195558, AudioItem paramAudioItem)
  {
    this.radio = radio195558;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio195558.clearTrackInfo(this.radio);
    // Unlike the details callback, this prepares the dialog before the fields are filled and
    // refreshed.
    Radio195558.prepareTrackInfoDialog(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.artist;
    Radio195558.refreshTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
