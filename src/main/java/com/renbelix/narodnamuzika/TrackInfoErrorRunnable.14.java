/*
 * Replaces dialog 3 with a toast saying track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio195571 radio;
	
	TrackInfoErrorRunnable(Radio195571 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
        radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
