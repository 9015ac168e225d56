/*
 * Removes the looking-up dialog and shows a long toast saying track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194746$18 implements Runnable {
	final Radio194746 this$0;
	
	Radio194746$18(Radio194746 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
