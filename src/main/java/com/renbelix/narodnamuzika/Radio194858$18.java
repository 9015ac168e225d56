/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194858$18 implements Runnable {
   final Radio194858 radio;

   Radio194858$18(Radio194858 radio) {
      this.radio = radio;
   }
   @Override
   public final void run() {
      this.radio.removeDialog(3);

      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

}
