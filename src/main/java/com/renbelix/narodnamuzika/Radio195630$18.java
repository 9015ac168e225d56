package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Runnable used to display a Toast alert to the user.
 */
final class Radio195630$18 implements Runnable
{
	final Radio195630 owner;
	
	Radio195630$18(Radio195630 owner)
	{
		this.owner= owner;
	}
	
	@Override
	public final void run()
	{
		// As in the other paths, dialog 3 is removed first; then a long toast reports the failure.
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
