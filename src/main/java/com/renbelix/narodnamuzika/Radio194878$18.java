/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194878$18 implements Runnable
{
	final Radio194878 outer;
	
	Radio194878$18(Radio194878 radio194878) {
		outer = radio194878;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
