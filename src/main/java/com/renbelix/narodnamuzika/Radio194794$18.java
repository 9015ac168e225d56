/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using radio as
 * the toast's context.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194794$18 implements Runnable {
	final Radio194794 radio;

	Radio194794$18(Radio194794 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
