/*
 * Removes dialog 3 and shows a toast that track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195538$18 implements Runnable {
	final Radio195538 this$0;

	Radio195538$18(Radio195538 radio) {
		this$0 = radio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0,
				R.string.unable_to_get_track_info, 1).show();
	}
}
