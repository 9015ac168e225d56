/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string, using
 * its Radio194809 as the context.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194809$18 implements Runnable
{
	final Radio194809 this$0;

	Radio194809$18(Radio194809 radio194809)
	{
		this$0 = radio194809;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
