package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be got.
 *
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio194842 radio;

    UnableToGetTrackInfoRunnable(Radio194842 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed on this failure path too, as in the success paths, before the toast.
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
