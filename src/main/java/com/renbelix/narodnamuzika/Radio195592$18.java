package com.renbelix.narodnamuzika;

import android.widget.Toast;

/** Reports that the track info could not be retrieved
 */
final class Radio195592$18 implements Runnable {
	
	final Radio195592 radio;

Radio195592$18(Radio195592 radio) {
	this.radio = radio;
}

@Override public final void run() {
	// Dismisses dialog 3; no track info dialog follows, only the toast.
	radio.removeDialog(3);
	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

}
