/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194788$18 implements Runnable {
	final Radio194788 radio;
	Radio194788$18(final Radio194788 _radio) {
		this.radio = _radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		final Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
