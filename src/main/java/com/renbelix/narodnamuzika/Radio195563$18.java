package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
final class Radio195563$18 implements Runnable {
 final Radio195563 radio;

 Radio195563$18(Radio195563 radio)
 {
   this.radio = radio;
 }

 @Override
 public final void run()
 {
   this.radio.removeDialog(3);
   Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
 }
}
