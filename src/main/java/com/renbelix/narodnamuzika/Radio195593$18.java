package com.renbelix.narodnamuzika;

import android.widget.Toast;

	/**
	 * Closes dialog 3 and tells the user with a long toast that the track info could not be
	 * fetched.
	 */
	final class Radio195593$18  implements Runnable {

		@Override
		public final void run() {
			this$0.removeDialog(3);
			Toast toast = Toast.makeText(this$0,
				 R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
			toast.show();
		}

		Radio195593$18(Radio195593 radio) {
			super();
			this$0 = radio;
		}

		final Radio195593 this$0;
	    
	}
