/*
 * Removes dialog 3 on the radio screen and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195618$18 implements Runnable {
	final Radio195618 this$0;
	
	Radio195618$18(Radio195618 radio) {
		this.this$0 = radio;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
