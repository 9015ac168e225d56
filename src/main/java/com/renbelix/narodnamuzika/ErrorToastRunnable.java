/*
 * Runnable that removes dialog 3 from the given Radio194864 activity and then shows a long toast
 * with the unable-to-get-track-info string.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class ErrorToastRunnable
extends Object implements Runnable {

	final Radio194864 radio;

	ErrorToastRunnable(Radio194864 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
