/*
 * Runnable that removes dialog 3, then shows unable_to_get_track_info as a toast; duration 1
 * equals Toast.LENGTH_LONG.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195253$18 implements Runnable {
    final Radio195253 radio;

    Radio195253$18(Radio195253 this$0) {
        this.radio = this$0;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
