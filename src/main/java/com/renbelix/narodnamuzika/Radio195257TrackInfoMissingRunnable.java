/*
 * Ends a Radio195257 track info request with no result: the progress dialog is closed, and the
 * info fields and dialog 2 are left untouched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the info dialog.
 */
final class Radio195257TrackInfoMissingRunnable implements Runnable {
	final Radio195257 radio;

	Radio195257TrackInfoMissingRunnable(Radio195257 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
