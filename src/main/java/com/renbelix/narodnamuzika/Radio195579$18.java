/*
 * Handles a failed track-info request by removing dialog 3 and showing a long toast saying that
 * track info could not be retrieved.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195579$TrackInfoErrorRunnable implements Runnable {
	final Radio195579 owner;
	
	Radio195579$TrackInfoErrorRunnable(Radio195579 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
