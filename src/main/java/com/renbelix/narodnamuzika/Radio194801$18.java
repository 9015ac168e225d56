/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194801$18 implements Runnable {
    final Radio194801 radio;

    Radio194801$18(Radio194801 r194801) {
        this.radio = r194801;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
