/*
 * Failure path for Radio195609: dialog 3 is closed and a long unable_to_get_track_info toast is
 * shown, with the track info fields left as they were.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class  Radio195609NoTrackRunnable implements Runnable
{
	final Radio195609 activity;

	 Radio195609NoTrackRunnable(Radio195609 activity)
	{
		this.activity = activity;

	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// No track info dialog is shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
