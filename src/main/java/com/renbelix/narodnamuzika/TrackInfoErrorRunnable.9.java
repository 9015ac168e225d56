package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Must run on the UI thread, since it removes a dialog and shows a Toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio195543 radio;
	
	TrackInfoErrorRunnable(Radio195543 radio) { this.radio = radio; }
	
	@Override
	public final void run() {
		radio.removeDialog(3);			// dialog shown while the track info is fetched
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
