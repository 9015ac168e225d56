/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description.
 */
package com.renbelix.narodnamuzika;

final class Radio194804$17
  implements Runnable
{
  final Radio194804 outer;
  final AudioItem item;

  Radio194804$17(Radio194804 radio, AudioItem item)
  {
    this.outer = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Radio194804.access$5200(this.outer);
    Radio194804.access$5400(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast are blanked so an earlier track's details never appear
    // beside this item.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Radio194804.access$5000(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
