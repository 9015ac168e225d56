/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched for the
 * Radio195530.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

// ---------------- Runnable
final class Radio195530$18 implements Runnable {
    final Radio195530 this$0;

    Radio195530$18(Radio195530 radio) {
        this.this$0 = radio;
    }

    // ----------------------------- Runnable

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
