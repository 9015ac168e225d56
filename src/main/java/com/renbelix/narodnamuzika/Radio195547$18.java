package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Removes dialog 3 from the held Radio195547 and shows a toast saying track info is unavailable.
 */
final class Radio195547$18 implements Runnable
{
  final Radio195547 this$0;

  Radio195547$18(Radio195547 this$0)
  {
    this.this$0 = this$0;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
