/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio195561 context;
	
	TrackInfoErrorRunnable(final Radio195561 context) {
		
		this.context = context;
	}

	@Override
	public final void run() {

		context.removeDialog(3);
		Toast.makeText(context, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
