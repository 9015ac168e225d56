/*
 * Runnable that removes dialog 3 from the given Radio195565 and shows a long toast saying track
 * info could not be obtained.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Error task.
 */
final class TrackInfoErrorTask implements Runnable {
	final Radio195565 radio;

	TrackInfoErrorTask(Radio195565 reference) {
		this.radio = reference;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
