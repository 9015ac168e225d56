/*
 * Removes dialog 3 from the owning Radio194799 and shows a long toast saying track info could not
 * be got.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(Radio194799 parent) {
		owner = parent;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	final Radio194799 owner;
}
