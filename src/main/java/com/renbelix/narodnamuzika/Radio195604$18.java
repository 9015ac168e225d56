/*
 * Dismisses managed dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195604$18 implements Runnable {
    final Radio195604 radio;

    Radio195604$18(Radio195604 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
