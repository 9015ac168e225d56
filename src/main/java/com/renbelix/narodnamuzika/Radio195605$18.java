/*
 * Dismisses dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying track info could not
 * be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195605$18 implements Runnable {
    Radio195605$18(Radio195605 radio195605) {
        this.radio = radio195605;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio195605 radio;
}
