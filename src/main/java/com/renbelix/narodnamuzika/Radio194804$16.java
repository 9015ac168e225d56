/*
 * Fills the outer activity's track-info fields for one item once track info arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item, while artist,
 * album and year come from the result.
 */
package com.renbelix.narodnamuzika;

final class Radio194804$16
  implements TrackInfoCallback
{
  final Radio194804 outer;
  final AudioItem item;

  Radio194804$16(Radio194804 radio, AudioItem item)
  {
    this.outer = radio;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Radio194804.access$5200(this.outer);
    this.outer.trackInfoTitle = this.item.title;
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
    Radio194804.access$5000(this.outer);
    this.outer.showingTrackInfo = true;
    Radio194804.access$5400(this.outer);
    this.outer.showDialog(2);
  }
}
