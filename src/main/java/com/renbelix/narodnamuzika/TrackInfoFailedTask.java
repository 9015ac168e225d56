/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoFailedTask implements java.lang.Runnable {

    final Radio195574 outer;

    TrackInfoFailedTask(final Radio195574 outerInst) {
        outer = outerInst;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
