/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195629$18 implements Runnable {

	final Radio195629 radio;

	Radio195629$18(Radio195629 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
