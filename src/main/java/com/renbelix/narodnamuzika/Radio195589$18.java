/*
 * Removes the track info progress dialog and tells the user in a long toast that track info could
 * not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195589$18 implements Runnable {
	private final Radio195589 radio;
	Radio195589$18(Radio195589 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// 3: track info progress dialog
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}
}
