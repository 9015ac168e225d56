package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Unable to retrieve track info, so close the progress dialog and show toast
 * telling user that track cannot be found.
 */
final class TrackInfoFailedRunnable implements Runnable {

    final Radio195607 owner;

    TrackInfoFailedRunnable(final Radio195607 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        // close the track info progress dialog
        this.owner.removeDialog(3);

        // owner serves as the Context. Only the progress dialog is closed; no track info dialog
        // opens.
        final Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
