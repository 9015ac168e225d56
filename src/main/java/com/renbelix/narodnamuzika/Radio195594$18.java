/*
 * Runnable that closes dialog 3 and shows a toast that track info is unavailable; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195594$18
        implements Runnable {

    final Radio195594 owner;

    Radio195594$18(Radio195594 host) {
        owner = host;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
