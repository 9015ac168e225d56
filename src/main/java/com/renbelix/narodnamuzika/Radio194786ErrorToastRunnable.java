/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194786ErrorToastRunnable implements Runnable {
    Radio194786ErrorToastRunnable(Radio194786 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio194786 outer;
}
