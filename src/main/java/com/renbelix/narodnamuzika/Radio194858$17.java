/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, leaving
 * artist, album, year and Shoutcast blank. Unlike Radio194858$16, it calls access$5400 before the
 * fields are set rather than after.
 */
package com.renbelix.narodnamuzika;

final class Radio194858$17 implements Runnable {
   final Radio194858 radio;
   final AudioItem item;

   Radio194858$17(Radio194858 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   @Override
   public final void run() {
      this.radio.removeDialog(3);

      Radio194858.access$5200(this.radio);

      Radio194858.access$5400(this.radio);

      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;

      Radio194858.access$5000(this.radio);

      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }

}
