/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio195549 owner;

    TrackInfoErrorRunnable(Radio195549 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
