/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195634$18 implements Runnable {
	final Radio195634 owner;
	Radio195634$18(Radio195634 nesting) {
		owner = nesting;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
