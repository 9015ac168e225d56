/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195638$18 implements Runnable {
    final Radio195638 outer;

    Radio195638$18(Radio195638 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
		this.outer.removeDialog(3);
        // The outer activity serves as the toast's Context.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
