/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194863$18 implements Runnable
{

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 equals Toast.LENGTH_LONG, so the message stays up for the long duration.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio194863 this$0;

	Radio194863$18(final Radio194863 radio194863) {
		this$0 = radio194863;
	}
}
