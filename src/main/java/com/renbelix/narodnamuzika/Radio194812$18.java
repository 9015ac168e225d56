/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194812$18 implements Runnable {
    final Radio194812 radio;

    Radio194812$18(Radio194812 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
