/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194887$18 implements Runnable {
    final Radio194887 radio;

    Radio194887$18(Radio194887 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
