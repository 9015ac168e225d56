/*
 * Runnable that removes dialog 3 from the given Radio195583 and shows a long toast saying track
 * info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	final Radio195583 radio;

	ShowTrackInfoErrorTask(final Radio195583 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Toast error = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		error.show();
	}
}
