/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195551$18 implements Runnable
{

    Radio195551$18(Radio195551 radio195551)
    {
        activity = radio195551;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio195551 activity;
}
