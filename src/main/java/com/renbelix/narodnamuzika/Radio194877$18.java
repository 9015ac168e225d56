/*
 * Removes dialog 3 of Radio194877 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

      final class Radio194877$18 implements Runnable {
         final Radio194877 radio;

   Radio194877$18(Radio194877 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // 1 is the value of Toast.LENGTH_LONG.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
