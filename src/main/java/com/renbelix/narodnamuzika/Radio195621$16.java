/*
 * Fills the owning screen's track-info fields for one audio item from a TrackInfo result, then
 * removes dialog 3 and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195621$16 implements TrackInfoCallback
{
  final Radio195621 outer;

  final AudioItem item;

  Radio195621$16(Radio195621 radio, AudioItem audioItem)
  {
    this.outer = radio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Radio195621.access$5200(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked instead of left
    // over from an earlier track.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Radio195621.access$5000(this.outer);
    this.outer.showingTrackInfo = true;
    Radio195621.access$5400(this.outer);
    this.outer.showDialog(2);
  }
}
