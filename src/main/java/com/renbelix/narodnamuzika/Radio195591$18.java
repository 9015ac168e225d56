/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195591$18 implements Runnable {
 final Radio195591 this$0;

 Radio195591$18(Radio195591 radio) {
  this.this$0 = radio;
 }

 @Override
 public final void run() {
  this.this$0.removeDialog(3);
  Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
    Toast.LENGTH_LONG).show();
 }
}
