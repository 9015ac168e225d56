/*
 * Runnable that removes dialog 3 from the Radio194839 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio194839 radio;
	
	TrackInfoErrorRunnable(Radio194839 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
