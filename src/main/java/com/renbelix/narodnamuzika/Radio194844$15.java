/*
 * Download listener bound to one audio item, passing received track info and that item on to the
 * radio.
 */
package com.renbelix.narodnamuzika;

final class Radio194844$15 implements Downloader.DownloadListener {
   final AudioItem item;
   final Radio194844 radio;

   Radio194844$15(Radio194844 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoDownloaded(StreamInfo trackInfo) {
      Radio194844.access$3100(this.radio, this.item, trackInfo);
   }

   @Override
   public final void onDownloadError(String bad, int code) {
      // Only codes -3 and -1 store the text; any other code changes nothing.
      if(code == -3 || code == -1) {
         this.radio.lastBadHtml = bad;
      }

   }
}
