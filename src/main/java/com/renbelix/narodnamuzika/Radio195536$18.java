/*
 * Removes the dialog with id 3, then shows a long toast with the unable_to_get_track_info string.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195536$18 implements Runnable {
	final Radio195536 radio;
	
	Radio195536$18(Radio195536 windowRadio) {
		radio = windowRadio;
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
