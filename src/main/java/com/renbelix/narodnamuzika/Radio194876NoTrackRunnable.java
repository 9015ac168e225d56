/*
 * Ends a Radio194876 track info request with no data. It must run on the activity's main thread,
 * since it removes a dialog and shows a Toast through the activity.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Radio194876NoTrackRunnable implements Runnable {
    final Radio194876 owner;
                          
    Radio194876NoTrackRunnable(Radio194876 owner)
    {
        super();
        // owner is both the dialog host and the toast's Context.
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 
                 Toast.LENGTH_LONG).show();
    }
}
