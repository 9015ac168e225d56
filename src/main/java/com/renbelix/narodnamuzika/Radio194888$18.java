/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194888$18
    implements Runnable
{
    Radio194888$18(Radio194888 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio194888 radio;
}
