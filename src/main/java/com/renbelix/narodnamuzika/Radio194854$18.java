/*
 * Failure path for a track-info request: closes the pending dialog and shows a long toast saying
 * track info could not be obtained.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194854$18 implements Runnable {
    final Radio194854 radio;

    Radio194854$18(Radio194854 activity) {
        this.radio = activity;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
