/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, with the activity
 * as the toast's context.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194859$18 implements Runnable {
    final Radio194859 radio;

    Radio194859$18(Radio194859 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
