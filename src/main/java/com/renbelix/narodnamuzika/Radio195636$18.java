/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195636$18 implements Runnable {
    final /* synthetic */ Radio195636 owner;

    Radio195636$18(Radio195636 radio) {
        this.owner = radio;
    }

    @Override
	public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
