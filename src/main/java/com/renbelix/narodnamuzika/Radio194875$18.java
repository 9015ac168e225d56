package com.renbelix.narodnamuzika;

import android.widget.Toast;

// Tells the user that the track info could not be fetched
final class Radio194875$18 implements Runnable {
	final Radio194875 radio;

	Radio194875$18(Radio194875 howdyPartner) {
		radio = howdyPartner;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed here as on the success paths, but dialog 2 is not opened; only the
		// toast appears.
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
