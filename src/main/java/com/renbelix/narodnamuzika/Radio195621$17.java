/*
 * Shows dialog 2 for one audio item using only its title and description. It removes dialog 3
 * first and clears artist, album, year and shoutcast so that no earlier values remain.
 */
package com.renbelix.narodnamuzika;

final class Radio195621$17 implements Runnable
{
  final Radio195621 outer;

  final AudioItem item;

  Radio195621$17(Radio195621 radio, AudioItem audioItem)
  {
    this.outer = radio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Radio195621.access$5200(this.outer);
    Radio195621.access$5400(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Radio195621.access$5000(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
