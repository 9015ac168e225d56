/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

/** Anonymous inner class */
final class Radio194855$18 implements Runnable {

	final Radio194855 radio;


	Radio194855$18(Radio194855 radio2) {
		radio = radio2;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
