/*
 * Runnable that removes dialog 3 on the Radio195580 screen and shows a toast saying that track
 * info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195580$18
    implements Runnable
{

    final Radio195580 radio;

    Radio195580$18(Radio195580 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
