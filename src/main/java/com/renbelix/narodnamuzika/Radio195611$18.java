/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195611$18
 implements Runnable
{
    final Radio195611 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio195611$18(Radio195611 radio1)
    {
        radio = radio1;
    }
}
