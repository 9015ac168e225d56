/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; duration 1 is the
 * value of Toast.LENGTH_LONG.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195559$18
    implements Runnable
{

    final Radio195559 this$0;

    Radio195559$18(Radio195559 radio195559)
    {
        this$0 = radio195559;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
