/*
 * A Runnable that removes dialog 3 on the given Radio194852 and shows a toast saying the track
 * info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194852ErrorRunnable
    implements Runnable
{
    final Radio194852 activity;

    Radio194852ErrorRunnable(Radio194852 radio194852)
    {
        activity = radio194852;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
