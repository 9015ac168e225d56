/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195569$18 implements java.lang.Runnable
{
    final Radio195569 activity;
    
    Radio195569$18(final Radio195569 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
