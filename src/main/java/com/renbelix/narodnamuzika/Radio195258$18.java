/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195258$18
 implements Runnable
{
	final Radio195258 radio;

    Radio195258$18(Radio195258 radio)
    {
    	this.radio = radio;
    }

    @Override
    public final void run()
    {
    	radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
