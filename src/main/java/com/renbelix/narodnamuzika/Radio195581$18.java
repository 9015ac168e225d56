/*
 * Runnable that closes dialog 3 and shows a long toast (duration 1) saying track info could not be
 * fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195581$18
	implements Runnable
{
	final Radio195581 outer;
	
	Radio195581$18(Radio195581 radio195581)
	{
		outer = radio195581;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
