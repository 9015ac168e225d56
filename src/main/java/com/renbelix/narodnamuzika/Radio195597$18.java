/*
 * Removes dialog 3 from Radio195597 and shows a toast saying that the track info could not be
 * retrieved.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195597$18
        implements Runnable
{

    Radio195597$18(Radio195597 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, com.renbelix.narodnamuzika.R.string.unable_to_get_track_info, 1).show();
    }

    final Radio195597 this$0;
}
