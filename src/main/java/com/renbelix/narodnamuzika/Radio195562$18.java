/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using radio as
 * the Context.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195562$18 implements Runnable
{
    Radio195562$18(Radio195562 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio195562 radio;
}
