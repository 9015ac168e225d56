/*
 * Removes a Radio195601's dialog 3 and shows the unable_to_get_track_info text as a toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195601$18 implements Runnable
{
  final Radio195601 outer;

  Radio195601$18(Radio195601 radio)
  {
    this.outer = radio;
  }

  @Override
  public final void run() {
      this.outer.removeDialog(3);
      // The duration 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
