/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195558$18
  implements Runnable
{
  final Radio195558 radio;

  Radio195558$18(Radio195558 radio195558)
  {
    this.radio = radio195558;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
