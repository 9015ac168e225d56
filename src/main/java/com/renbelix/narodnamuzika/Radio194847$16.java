/*
 * Callback that fills the outer track-info dialog for one item. It removes dialog 3 and clears the
 * old fields, then sets the title and description from the item and the artist, album and year
 * from the loaded info. It blanks the Shoutcast field, refreshes the views, marks the info as
 * showing, and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194847$16
  implements TrackInfoCallback
{
  final Radio194847 outer;
  final AudioItem item;

  Radio194847$16(Radio194847 radio, AudioItem item)
  {
    this.outer = radio;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.trackInfoTitle = this.item.title;

    // When info is null the fields are set blank, so nothing is left over from an earlier track.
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
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
