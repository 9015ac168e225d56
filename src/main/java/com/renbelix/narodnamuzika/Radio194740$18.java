package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{
    final Radio194740 radio;

    TrackInfoErrorRunnable(Radio194740 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
