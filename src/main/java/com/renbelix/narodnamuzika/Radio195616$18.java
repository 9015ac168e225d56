/*
 * Closes dialog 3 and shows a long toast, with duration 1 (Toast.LENGTH_LONG), saying that track
 * info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195616$18 implements Runnable
{
    final Radio195616 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio195616$18(Radio195616 radio2)
    {
        radio = radio2;
    }
}
