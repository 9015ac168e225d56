/*
 * Failure path for Radio195637: only dialog 3 is removed; the track info fields stay as they were,
 * and the radio is the toast's Context.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195637NoTrackRunnable
	implements Runnable
{
	/**
	 * Dismisses the pending dialog and reports that track info could not be fetched.
	 */
	Radio195637NoTrackRunnable(Radio195637 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio195637 radio;
}
