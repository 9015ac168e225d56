/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the radio.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195567$18
    implements Runnable
{
    private final Radio195567 radio;

    Radio195567$18(Radio195567 radio)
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
