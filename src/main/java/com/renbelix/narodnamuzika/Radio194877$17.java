/*
 * Shows the track info dialog for one audio item without lookup data. Only the title and
 * description come from the item; the artist, album, year and Shoutcast fields are left blank.
 */
package com.renbelix.narodnamuzika;

      final class Radio194877$17 implements Runnable {
         final Radio194877 radio;
         final AudioItem item;

   Radio194877$17(Radio194877 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.resetTrackInfoDisplay();
      // Unlike the TrackInfoCallback path, prepareTrackInfoDialog runs here before the fields are
      // assigned.
      this.radio.prepareTrackInfoDialog();
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
