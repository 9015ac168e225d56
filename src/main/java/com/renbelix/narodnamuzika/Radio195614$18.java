/*
 * Closes dialog 3 and tells the user that track info could not be obtained.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195614$18 implements Runnable {
    final Radio195614 outer;

    Radio195614$18(final Radio195614 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer,
                       R.string.unable_to_get_track_info, 1).show();
    }
}
