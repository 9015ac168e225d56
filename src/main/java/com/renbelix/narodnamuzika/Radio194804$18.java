/*
 * Runnable that removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying track info
 * is unavailable.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194804$18
  implements Runnable
{
  final Radio194804 outer;

  Radio194804$18(Radio194804 radio)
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
