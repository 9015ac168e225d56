/*
 * Fills the Radio194877 track info fields from a TrackInfo lookup for one audio item and shows the
 * track info dialog. Title and description always come from the item; artist, album and year come
 * from the lookup, or are left blank when it returned null.
 */
package com.renbelix.narodnamuzika;

      final class Radio194877$16 implements TrackInfoCallback {
         final Radio194877 radio;
         final AudioItem item;

   Radio194877$16(Radio194877 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.resetTrackInfoDisplay();
      this.radio.trackInfoTitle = this.item.title;
      if (info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.refreshTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.prepareTrackInfoDialog();
      // Dialog 3 is removed at the start, and the views are refreshed and the dialog prepared
      // before showDialog(2).
      this.radio.showDialog(2);
   }
}
