/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the Radio194791 as the context.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194791$18 implements Runnable {
  final Radio194791 radio;

  Radio194791$18(Radio194791 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
