/*
 * Removes dialog 3 on the outer Radio195590 and shows a long toast saying track info could not be
 * fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195590$18 implements Runnable {
    final Radio195590 outer;
    
    Radio195590$18(Radio195590 cra) {
        outer = cra;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
