/*
 * Removes dialog 3 from the given radio and then shows a long toast saying that track info could
 * not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

/** Shows an error message */
final class TrackInfoErrorRunnable implements Runnable {
	/** The currently playing radio */
	final Radio195587 radio;
	TrackInfoErrorRunnable(Radio195587 radio) {
		this.radio = radio;
	}
		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
