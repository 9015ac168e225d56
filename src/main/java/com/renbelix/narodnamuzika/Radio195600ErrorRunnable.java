/*
 * Reports a failed track-info lookup on the given activity by closing its "getting track info"
 * dialog and showing a long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195600ErrorRunnable implements Runnable
{
	/**
	 * the activity whose UI is to be updated
	 */
	final Radio195600
		activity;
	
	/**
	 * constructor
	 */
	Radio195600ErrorRunnable
	(
		final Radio195600 activity
	)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// removeDialog discards the dialog, so a later showDialog with this id builds it anew.
		this.activity.removeDialog(Radio195600.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText
		(
			this.activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		)
			.show();
	}
}
