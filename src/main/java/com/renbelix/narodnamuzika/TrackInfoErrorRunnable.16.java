package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * The runnable called when loading TrackInfo fails so that the
 * foreground Activity can show an error message.
 */
final class TrackInfoErrorRunnable implements Runnable {

    /** The foreground Activity. */
    final Radio195582 owner;

    /**
     * Initialize the runnable.
     *
     * @param activity  The Radio195582 on which to show the error.
     */
    TrackInfoErrorRunnable(final Radio195582 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // This only removes the dialog and shows a long toast. The track info fields and
        // showingTrackInfo are left untouched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
