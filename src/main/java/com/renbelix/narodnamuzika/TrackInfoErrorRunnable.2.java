/*
 * Runnable that closes dialog 3 on the radio screen and shows a long toast saying track info could
 * not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio194797 radio;

    TrackInfoErrorRunnable(Radio194797 radio) {
	this.radio = radio;
    }

    @Override
    public final void run() {
	radio.removeDialog(3);
	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
