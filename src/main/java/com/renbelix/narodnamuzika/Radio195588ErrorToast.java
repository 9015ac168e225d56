/*
 * Closes the track-info loading dialog on Radio195588 and shows a long toast saying the track info
 * could not be fetched, with radio as the toast's Context.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195588ErrorToast implements Runnable {
	private static final int DIALOG_LOADING_TRACK_INFO_ID = 3;

	private final Radio195588 radio;

	Radio195588ErrorToast(Radio195588 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
        radio.removeDialog(DIALOG_LOADING_TRACK_INFO_ID);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
