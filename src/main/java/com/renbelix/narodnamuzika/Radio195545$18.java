/*
 * Closes dialog 3 and tells the user with a long toast that track info could not be obtained.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195545$18
		implements Runnable
{
	final Radio195545 outer;
	
	Radio195545$18(
			Radio195545 outer
	)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		
		Toast.makeText(
				this.outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		).show();
	}
}
