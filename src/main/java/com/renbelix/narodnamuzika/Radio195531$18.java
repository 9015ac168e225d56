/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using outer as
 * the Context.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195531$18 implements Runnable {
	final Radio195531 outer;

	Radio195531$18(Radio195531 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast toast = Toast.makeText(outer, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
