/*
 * Runnable that shows the track-info dialog with only the item's title and description and every
 * other field blank. Unlike the info callback, it calls prepareTrackInfoDialog before filling the
 * fields and refreshing the views.
 */
package com.renbelix.narodnamuzika;

final class Radio194847$17
  implements Runnable
{
  final Radio194847 outer;
  final AudioItem item;

  Radio194847$17(Radio194847 radio, AudioItem item)
  {
    this.outer = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
