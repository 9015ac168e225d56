/*
 * Runnable that closes the owner's dialog 3 and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Radio195586 owner;

    TrackInfoErrorToast(Radio195586 radio195586) {
        super();
        owner = radio195586;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
