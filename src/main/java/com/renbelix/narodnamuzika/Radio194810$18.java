package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Closes the dialog and shows a long toast saying the track info could not be fetched.
 */
final class Radio194810$18 implements Runnable
{
	final Radio194810 this$0;

	Radio194810$18(Radio194810 radio194810)
	{
		this.this$0 = radio194810;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
