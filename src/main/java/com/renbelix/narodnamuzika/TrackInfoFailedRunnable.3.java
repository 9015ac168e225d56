/*
 * Runnable that closes dialog 3 on the radio and shows a long toast saying the track info could
 * not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Radio194871 radio;

    TrackInfoFailedRunnable(Radio194871 radioArg) {
        radio = radioArg;
    }
    
    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
} // class TrackInfoFailedRunnable
