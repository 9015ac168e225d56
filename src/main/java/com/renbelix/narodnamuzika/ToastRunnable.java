/*
 * Removes dialog 3 on Radio195552 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class ToastRunnable implements Runnable
{
    final Radio195552 radio;
    
    ToastRunnable(final Radio195552 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
