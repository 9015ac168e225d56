/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class UnableToGetTrackInfoTask
  implements Runnable
{
  final Radio195612 this$0;

  UnableToGetTrackInfoTask(Radio195612 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
