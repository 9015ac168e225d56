/*
 * Runnable that removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194872$18
  implements Runnable
{
  final Radio194872 radio;

  Radio194872$18(Radio194872 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    Radio194872 activity = this.radio;
    activity.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
