/*
 * Runnable that removes dialog 3, then shows the unable_to_get_track_info string as a long toast
 * on the owner.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195546$18 implements Runnable {
    final Radio195546 owner;

    Radio195546$18(Radio195546 radio) {
        owner = radio;
    }

    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
