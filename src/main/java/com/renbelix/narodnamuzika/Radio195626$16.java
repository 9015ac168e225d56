/*
 * Track-info callback for one AudioItem: it removes dialog 3 and fills the radio's trackInfo
 * fields from the item's title and description. Artist, album and year come from the result, and
 * it then sets showingTrackInfo and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195626$16
  implements TrackInfoCallback
{
  final Radio195626 radio;
  final AudioItem item;

  Radio195626$16(Radio195626 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio195626.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null result still opens dialog 2, with artist, album and year blank.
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
    Radio195626.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio195626.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
