/*
 * Dismisses dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194848$18 implements Runnable {
    final Radio194848 radio;
    
    Radio194848$18(final Radio194848 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
