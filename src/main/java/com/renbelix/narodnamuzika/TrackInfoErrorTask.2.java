/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info toast on the radio.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{
    final Radio194846 radio;

    TrackInfoErrorTask(Radio194846 instance)
    {
        radio = instance;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
