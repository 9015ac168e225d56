/*
 * Runs when track info for an item arrives: it closes dialog 3 and the loading indicator, fills
 * the outer track-info fields and then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194805$16 implements TrackInfoCallback {
  final Radio194805 outer;
  final AudioItem item;

  Radio194805$16(final Radio194805 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    this.outer.dismissTrackInfoLoading();
    this.outer.trackInfoTitle = this.item.title;
    // A null trackInfo writes empty strings, so artist, album and year from an earlier item never
    // carry over.
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // The shoutcast field is cleared on both branches.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // All fields are set before the refresh, so the views show this item's values.
    this.outer.refreshTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
