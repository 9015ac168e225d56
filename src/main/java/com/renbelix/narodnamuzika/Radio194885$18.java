/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194885$18 implements Runnable
{
    final Radio194885 this$0;

    Radio194885$18(Radio194885 radio)
    {
      this$0 = radio;
    }

    @Override
    public final void run()
    {
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
