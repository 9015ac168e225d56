/*
 * Closes dialog 3 on the Radio194806 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

	final Radio194806 owner;

	ShowTrackInfoErrorRunnable(Radio194806 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}

}
