/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194874$18 implements Runnable {
    final Radio194874 this$0;

    Radio194874$18(final Radio194874 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
