/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as the Context.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195539$18 implements Runnable {
	final Radio195539 owner;
	
	Radio195539$18(Radio195539 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
