package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Anonymous inner class.  Shows that track info could not be retrieved.
 *
 */
final class Radio194808$18 implements Runnable {
		final Radio194808 radio;

		Radio194808$18(Radio194808 radio) {
			this.radio=radio;
		}

		@Override
		public final void run() {
			// Only removes dialog 3 and shows a long toast; no track fields change.
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
