/*
 * Failure path for Radio195622: nothing in the track info fields is changed; the radio serves as
 * the Context for the unable_to_get_track_info toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195622NoTrackRunnable implements Runnable {
	final Radio195622 radio;


	Radio195622NoTrackRunnable(Radio195622 that) { 
		this.radio = that; 
	}

	@Override
	public final void run() {
		// Dialog 3 is closed, and the failure is shown as a toast instead of the info dialog.
		radio.removeDialog(3);
		Toast.makeText(radio, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
