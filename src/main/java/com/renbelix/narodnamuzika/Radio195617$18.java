package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195617$18 implements Runnable {
    final Radio195617 radio;

    public final void run() {
        radio.removeDialog('\u0003');
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio195617$18(Radio195617 radio) {
        this.radio = radio;
    }
}
