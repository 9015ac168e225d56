/*
 * Closes dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194805$18 implements Runnable {
  final Radio194805 outer;

  Radio194805$18(final Radio194805 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
