/*
 * Closes dialog 3 and shows a long toast with the R.string.unable_to_get_track_info message.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194843$18 implements Runnable {
  
  final Radio194843 radio;
  
  Radio194843$18(Radio194843 radio) {
    this.radio = radio;
  }
  
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
}
