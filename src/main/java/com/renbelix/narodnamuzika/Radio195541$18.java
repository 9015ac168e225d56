/*
 * Closes dialog 3 and shows a long toast that track info could not be fetched, leaving the radio's
 * track-info fields untouched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195541$18 implements Runnable {
    final Radio195541 radio;

    Radio195541$18(Radio195541 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
