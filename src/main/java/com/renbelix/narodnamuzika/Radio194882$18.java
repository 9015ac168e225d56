/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast, leaving
 * the activity's track fields untouched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194882$18 implements Runnable
{
    final Radio194882 activity;
    
    Radio194882$18(final Radio194882 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
