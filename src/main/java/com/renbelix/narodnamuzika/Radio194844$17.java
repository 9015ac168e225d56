/*
 * Runnable that shows the track-info dialog for one item with no looked-up data: only title and
 * description are filled, and the other fields are set empty.
 */
package com.renbelix.narodnamuzika;

final class Radio194844$17 implements Runnable {
   final AudioItem item;
   final Radio194844 radio;

   Radio194844$17(Radio194844 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio194844.access$5200(this.radio);
      // Here access$5400 runs before the fields are filled, not after as in the callback.
      Radio194844.access$5400(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio194844.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
