package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * The Class Radio195261$18.
 */
final class Radio195261$18 implements Runnable {
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// dialog 3: track info progress dialog
		radio.removeDialog(3);

		// The progress dialog is closed first, then the failure message is shown.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Radio195261 radio;
	
	Radio195261$18(Radio195261 radio) {
		this.radio = radio;
	}	
}
