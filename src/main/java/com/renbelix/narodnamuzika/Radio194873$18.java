package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
final class Radio194873$18 implements Runnable {
   final Radio194873 radio;

   Radio194873$18(Radio194873 radio) {
      super();
      this.radio = radio;
   }

   @Override
public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
