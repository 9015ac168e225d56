/*
 * Runnable that ends a Radio194795 track info request with a failure toast instead of the info
 * dialog.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194795NoPendingTrackRunnable implements Runnable {
	final Radio194795 activity;
	
	Radio194795NoPendingTrackRunnable(Radio194795 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of track info.
		activity.removeDialog(3);
		// The activity serves as the toast's Context.
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
