/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * instead of track details.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194745$18 implements Runnable {

    final Radio194745 radio;

    Radio194745$18(Radio194745 r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(
                radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
