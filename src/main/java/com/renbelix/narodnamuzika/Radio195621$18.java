/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195621$18 implements Runnable
{
  final Radio195621 outer;

  Radio195621$18(Radio195621 radio)
  {
    this.outer = radio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
