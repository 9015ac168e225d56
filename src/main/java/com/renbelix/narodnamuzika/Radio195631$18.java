/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195631$18 implements Runnable {
	final Radio195631 radio;
	Radio195631$18(Radio195631 ra) {
		radio = ra;
	}
	@Override public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
