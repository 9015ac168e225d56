/*
 * Removes dialog 3 on a Radio195573 screen and shows a long toast with the
 * unable_to_get_track_info string, using the screen itself as the toast's context.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195573$18 implements Runnable {

    final private Radio195573 radio;
    Radio195573$18(Radio195573 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);

        // display info
        Toast toast = Toast.makeText(radio,
                                     R.string.unable_to_get_track_info,
                                     Toast.LENGTH_LONG);
        toast.show();
    }
}
