/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195613$18 implements Runnable {
  private final Radio195613 owner;

    Radio195613$18(final Radio195613 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
