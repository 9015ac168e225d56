/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * radio as its context.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195259$18 implements Runnable {
	final Radio195259 radio;

	Radio195259$18(Radio195259 r) { radio = r; }

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
