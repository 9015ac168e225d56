/*
 * Track-info callback for one audio item. It removes dialog 3 and fills the radio's trackInfo
 * fields from the item and the returned info, blanking artist, album and year when the info is
 * null.
 */
package com.renbelix.narodnamuzika;

final class Radio195585$16
  implements TrackInfoCallback
{
  final Radio195585 radio;
  final AudioItem item;

  Radio195585$16(Radio195585 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio195585.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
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
    // The shoutcast field is blanked on both paths, and the description always comes from the
    // item.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio195585.access$5000(this.radio);
    // The flag is set before access$5400 runs and before dialog 2 is shown.
    this.radio.showingTrackInfo = true;
    Radio195585.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
