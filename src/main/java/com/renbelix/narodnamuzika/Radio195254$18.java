/*
 * Removes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195254$18 implements Runnable {
    Radio195254$18(final Radio195254 f) {
            owner = f;
        }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText
                (owner, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show();
    }

    final Radio195254 owner;
}
