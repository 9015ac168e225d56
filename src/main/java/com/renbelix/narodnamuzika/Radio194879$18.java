/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194879$18 implements Runnable {
    final Radio194879 this$0;

    Radio194879$18(final Radio194879 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
