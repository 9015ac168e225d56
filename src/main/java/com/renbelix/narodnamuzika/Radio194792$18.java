/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194792$18 implements Runnable {

	final Radio194792 activity;

	Radio194792$18(final Radio194792 activity) {
		this.activity = activity;
	}


	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
