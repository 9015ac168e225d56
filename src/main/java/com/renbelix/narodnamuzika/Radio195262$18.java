/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195262$18 implements Runnable {
	private final Radio195262 radio;

	Radio195262$18(Radio195262 radio
	) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
