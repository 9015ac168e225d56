/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195585$18
  implements Runnable
{
  final Radio195585 radio;

  Radio195585$18(Radio195585 radio)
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
