/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194785$18 implements Runnable {
	final Radio194785 radio;

	Radio194785$18(Radio194785 raadio) {
		radio = raadio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
