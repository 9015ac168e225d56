/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

/*package*/final class Radio195540$18 implements Runnable
{
	final Radio195540	radio;

	Radio195540$18(Radio195540 radio)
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
