/*
 * Runnable that removes dialog 3 and tells the user, by a toast, that track info could not be
 * obtained.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194844$18 implements Runnable {
   final Radio194844 radio;

   Radio194844$18(Radio194844 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }
}
