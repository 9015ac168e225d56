/*
 * Runnable that removes dialog 3 on the outer activity and shows a toast saying the track info
 * could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194847$18
  implements Runnable
{
  final Radio194847 outer;

  Radio194847$18(Radio194847 radio)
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
