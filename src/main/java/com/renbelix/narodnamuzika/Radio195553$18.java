/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195553$18 implements Runnable {
    final Radio195553 this$0;

    Radio195553$18(Radio195553 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
