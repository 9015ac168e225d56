/*
 * Removes dialog 3 and shows a toast that track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195628$18 implements Runnable {
	final Radio195628 this$0;
	
	Radio195628$18(Radio195628 radio) {
		this.this$0 = radio;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
