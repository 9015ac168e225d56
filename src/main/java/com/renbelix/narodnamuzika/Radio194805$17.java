/*
 * Shows dialog 2 for an item with only its title and description, after closing dialog 3 and the
 * loading indicator; artist, album, year and shoutcast are blanked.
 */
package com.renbelix.narodnamuzika;

final class Radio194805$17 implements Runnable {
  final Radio194805 outer;
  final AudioItem item;

  Radio194805$17(final Radio194805 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.dismissTrackInfoLoading();
    // Unlike the TrackInfoCallback path, prepareTrackInfoDialog runs here before the fields are
    // assigned.
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
