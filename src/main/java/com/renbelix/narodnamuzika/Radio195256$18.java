/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195256$18 implements Runnable {
    final Radio195256 radio;

    Radio195256$18(Radio195256 radio195256) {
        radio = radio195256;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
