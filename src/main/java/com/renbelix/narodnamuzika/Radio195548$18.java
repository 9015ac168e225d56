/*
 * Removes dialog 3 on the Radio195548 instance and shows a long toast saying track info could not
 * be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195548$18 implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio195548 radio;

    Radio195548$18(Radio195548 radio1)
    {
        radio = radio1;
    }
}
