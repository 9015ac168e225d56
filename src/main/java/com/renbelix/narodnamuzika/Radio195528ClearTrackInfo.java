/*
 * Failure path for Radio195528 that touches none of the track info fields; only dialog 3 is
 * removed, and the radio acts as the toast's Context.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Posted by Radio195528 when the progress dialog is prepared with no item to look up: removes
 * dialog 3 and says so in a toast.
 */
final class Radio195528ClearTrackInfo implements Runnable
{
	final Radio195528 radio;

	Radio195528ClearTrackInfo(Radio195528 radio)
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
