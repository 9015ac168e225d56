/*
 * Runnable that removes dialog 3 from the Radio195615 activity and shows a long toast saying track
 * info couldn't be retrieved.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Radio195615 radio;
    
    TrackInfoErrorTask(Radio195615 radio) {
        this.radio = radio;
    }


    @Override
    public final void run() {
        radio.removeDialog(3);
        
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
