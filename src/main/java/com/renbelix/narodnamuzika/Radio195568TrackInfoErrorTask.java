/*
 * Failure path for Radio195568: the progress dialog 3 is closed, and no track info field or
 * pending reference is changed.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long toast.
 */
final class Radio195568TrackInfoErrorTask implements Runnable
{
	final Radio195568 radio;

	Radio195568TrackInfoErrorTask(final Radio195568 radio) {
		this.radio = radio;
	}
			  
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
