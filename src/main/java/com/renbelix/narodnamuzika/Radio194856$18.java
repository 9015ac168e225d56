/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194856$18 implements Runnable {
    final Radio194856 radio;

    Radio194856$18(Radio194856 radio) {
		this.radio = radio;
	}


	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
