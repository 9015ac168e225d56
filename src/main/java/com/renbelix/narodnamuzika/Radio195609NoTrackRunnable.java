package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class  Radio195609NoTrackRunnable implements Runnable
{
	final Radio195609 this$0;

	 Radio195609NoTrackRunnable(Radio195609 this$0)
	{
		this.this$0 = this$0;

	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG; no track info dialog is shown.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
