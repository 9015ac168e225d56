/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195557$18 implements Runnable {
    final Radio195557 arg;

    Radio195557$18(Radio195557 radio) {
        arg = radio;
    }

    @Override
    public final void run() {
        arg.removeDialog(3);
        Toast toast = Toast.makeText(arg, R.string.unable_to_get_track_info, 1);
        toast.show();

    }
}
