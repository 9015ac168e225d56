package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194795NoPendingTrackRunnable implements Runnable {
	final Radio194795 this$0;
	
	Radio194795NoPendingTrackRunnable(Radio194795 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of track info.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
