/*
 * Download listener bound to one Radio194858 and one AudioItem. Track info is passed to
 * Radio194858.access$3100 with that item. Messages with code -1 or -3 have their text stored in
 * lastBadHtml, and other codes are ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio194858$15 implements Downloader.DownloadListener {
   final Radio194858 radio;
   final AudioItem item;

   Radio194858$15(Radio194858 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   @Override
   public final void onTrackInfo(StreamInfo ti) {
      Radio194858.access$3100(this.radio, this.item, ti);
   }
   @Override
   public final void onMessage(String ioe, int msg) {
      if (msg == -3 ||
            msg == -1) {
         this.radio.lastBadHtml = ioe;
      }
   }

}
