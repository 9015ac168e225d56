/*
 * Shows dialog 2 for the item without looked-up data: artist, album, year and shoutcast are
 * blanked, and title and description come from the item. Unlike ShowTrackInfoCallback, it
 * refreshes the dialog before setting the fields.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {
  ShowTrackInfoRunnable(Radio195635 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfoState();
    radio.refreshTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  final Radio195635 radio;
  final AudioItem item;
}
