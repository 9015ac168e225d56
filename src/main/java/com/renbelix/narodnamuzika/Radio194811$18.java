/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194811$18 implements Runnable {
	final Radio194811 radio;

	Radio194811$18(Radio194811 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
