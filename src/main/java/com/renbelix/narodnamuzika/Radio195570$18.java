/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * on the activity.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195570$18 implements Runnable {
    final Radio195570 radio;

    Radio195570$18(Radio195570 activity) {
        radio = activity;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
