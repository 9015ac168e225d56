/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194862$18 implements Runnable {

    final Radio194862 activity;

    Radio194862$18(Radio194862 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
