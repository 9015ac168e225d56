/*
 * Closes dialog 3 on the given Radio195576 screen and shows a long toast saying track info could
 * not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Radio195576 radio;
	
	TrackInfoErrorRunnable(Radio195576 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
