/*
 * Closes the loading dialog and tells the user, in a long toast, that track info could not be
 * fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Radio194789 radio;
	
	TrackInfoFailedRunnable(final Radio194789 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(3); //loading dialog
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
