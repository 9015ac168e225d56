/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195535$18
	implements Runnable
{
	final Radio195535 radio;

	Radio195535$18(Radio195535 radio)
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
