/*
 * A Runnable that removes dialog 3 from the given Radio195555 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio195555 this$0;

	TrackInfoErrorRunnable(final Radio195555 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
