/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195626$18
  implements Runnable
{
  final Radio195626 radio;

  Radio195626$18(Radio195626 radio)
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
