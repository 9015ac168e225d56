/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195602$18 implements Runnable {
     Radio195602$18(Radio195602 radio) {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio195602 radio;
}
