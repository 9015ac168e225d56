/*
 * Closes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195625$18
	implements Runnable
{
	final Radio195625 radio;
	
	Radio195625$18(Radio195625 radio)
	{
		this.radio = radio;
	}
	
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
