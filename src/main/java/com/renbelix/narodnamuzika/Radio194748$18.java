/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194748$18 implements Runnable {

    final Radio194748 radio;

    Radio194748$18(Radio194748 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
