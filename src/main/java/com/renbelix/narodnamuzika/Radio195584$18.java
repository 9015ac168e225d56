/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195584$18 implements Runnable {
    final Radio195584 radio;

    Radio195584$18(Radio195584 radio195584) {
        this.radio = radio195584;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
