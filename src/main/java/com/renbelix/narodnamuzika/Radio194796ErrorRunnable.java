/*
 * Closes dialog 3 on the given activity and shows a toast with the unable_to_get_track_info
 * message.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194796ErrorRunnable implements Runnable {
    // Outer activity
    final Radio194796 activity;

    Radio194796ErrorRunnable(Radio194796 radio) {
        activity = radio;
    }

    // From Runnable
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
