/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * radio as the Context.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195598$18 implements Runnable
{
    final Radio195598 radio;

    Radio195598$18(Radio195598 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
