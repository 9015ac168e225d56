/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194800$18 implements Runnable
{
    final Radio194800 outer;

    Radio194800$18(Radio194800 radio)
    {
      this.outer = radio;
    }

    @Override
    public final void run()
    {
      this.outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
  }
