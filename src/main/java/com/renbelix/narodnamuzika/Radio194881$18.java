/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message in a long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194881$18 implements Runnable {

    final Radio194881 radio;

    Radio194881$18(Radio194881 act) { radio = act; }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
