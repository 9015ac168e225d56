package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be loaded.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	private final Radio195620 radio;

	TrackInfoErrorRunnable(Radio195620 r)
	{
		this.radio = r;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
