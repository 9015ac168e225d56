/*
 * Dismisses dialog 3 and tells the user, in a long toast, that track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195544$18 implements Runnable {
	
	final Radio195544 radio;
	
	Radio195544$18(Radio195544 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
