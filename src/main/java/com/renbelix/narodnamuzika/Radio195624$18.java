/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast lasting
 * Toast.LENGTH_LONG (1).
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195624$18 implements Runnable {

    Radio195624$18(Radio195624 radio195624) {
        this.outer = radio195624;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio195624 outer;
}
