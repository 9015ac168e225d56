/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194803$18 implements Runnable {
    Radio194803$18(Radio194803 radio194803) {
        owner = radio194803;
    }

    final Radio194803 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
