package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Closes the checking dialog and reports that no track info could be found.
 */
final class Radio195596$18 implements Runnable {

    final Radio195596 radio;

    Radio195596$18(Radio195596 radio1)
    {
        radio = radio1;
    }

	@Override
	public void run() {
		// Dialog 3 is removed first. No track info dialog is shown on this path.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
