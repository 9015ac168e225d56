/*
 * Forwards stream info for one audio item to its Radio194873, and on error keeps the HTML only for
 * error codes -3 and -1.
 */
package com.renbelix.narodnamuzika;

final class Radio194873$15 implements StreamInfoTask.ResultListener {
   final Radio194873 radio;
   final AudioItem item;

   Radio194873$15(Radio194873 radio, AudioItem item) {
      super();
      this.radio = radio;
      this.item = item;
   }

   @Override
public final void onResult(StreamInfo trackInfo) {
      this.radio.showTrackInfo(this.item, trackInfo);
   }

   @Override
public final void onError(String html, int which) {
      // Any other code leaves trackInfoHtml unchanged.
      if (which != -3 && which != -1) {
         return;
      }
      this.radio.trackInfoHtml = html;
   }
}
