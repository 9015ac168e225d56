/*
 * Callback that fills the radio's track-info fields from one item and a lookup result that may be
 * null, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194844$16 implements TrackInfoCallback {
   final AudioItem item;
   final Radio194844 radio;

   Radio194844$16(Radio194844 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      Radio194844.access$5200(this.radio);
      // Title and description always come from the item, not from the lookup result.
      this.radio.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year, so values from an earlier track are not
      // shown.
      if(info != null) {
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
      Radio194844.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      Radio194844.access$5400(this.radio);
      this.radio.showDialog(2);
   }
}
