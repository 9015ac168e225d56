/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195603$18 implements Runnable {
	final Radio195603 radio;
	Radio195603$18(Radio195603 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
