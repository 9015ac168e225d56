/*
 * Reports a failed track-info lookup: closes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio195566 radio;

	TrackInfoErrorRunnable(final Radio195566 parRadio) {
		radio = parRadio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
