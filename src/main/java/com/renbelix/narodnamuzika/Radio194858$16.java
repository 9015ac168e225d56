/*
 * Callback that fills the radio's track-info fields for one AudioItem, then shows dialog 2 after
 * removing dialog 3. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are blank when it is null, and the Shoutcast field is always cleared.
 */
package com.renbelix.narodnamuzika;

final class Radio194858$16 implements TrackInfoCallback {
   final Radio194858 radio;
   final AudioItem item;

   Radio194858$16(Radio194858 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   @Override
   public final void onTrackInfo(TrackInfo ti) {
      this.radio.removeDialog(3);

      Radio194858.access$5200(this.radio);

      this.radio.trackInfoTitle = this.item.title;

      if (ti != null) {
         this.radio.trackInfoArtist = ti.artist;
         this.radio.trackInfoAlbum = ti.album;
         this.radio.trackInfoYear = ti.year;
      }
      else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;

      Radio194858.access$5000(this.radio);

      this.radio.showingTrackInfo = true;

      Radio194858.access$5400(this.radio);

      this.radio.showDialog(2);
   }

}
