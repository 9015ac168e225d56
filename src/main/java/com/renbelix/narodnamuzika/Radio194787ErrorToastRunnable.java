/*
 * Closes dialog 3 on the owner and shows a long toast that track info could not be fetched; since
 * it touches UI, it must run on the owner's UI thread.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194787ErrorToastRunnable implements Runnable
{
	final Radio194787 owner;

	Radio194787ErrorToastRunnable(Radio194787 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
