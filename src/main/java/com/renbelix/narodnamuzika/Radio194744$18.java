/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194744$18 implements Runnable
{
	final Radio194744 radio;

	Radio194744$18(Radio194744 radio)
	{
		this.radio = radio;
	}

	@Override public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
