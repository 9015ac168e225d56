/*
 * Receives the StreamInfoTask result for one audio item on behalf of Radio194877. A result opens
 * the track info dialog for that item, and some error codes keep the returned HTML on the
 * activity.
 */
package com.renbelix.narodnamuzika;

      final class Radio194877$15 implements StreamInfoTask.ResultListener {
         final Radio194877 radio;
         final AudioItem item;

   Radio194877$15(Radio194877 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(StreamInfo result) {
      this.radio.showTrackInfoDialog(this.item, result);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // -3 falls through to -1, so both store the HTML; -2 and every other code are ignored.
      switch(errorCode) {
      case -3:
      case -1:
         this.radio.lastBadHtml = html;
      case -2:
      default:
      }
   }
}
