/*
 * A Runnable that closes dialog 3 of Radio194783 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	private final Radio194783 owner;
	
	TrackInfoErrorToast(Radio194783 owner){
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
