/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194790$18 implements Runnable {
    final Radio194790 activity;

    Radio194790$18(Radio194790 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
