/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast on Radio195554.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195554$18
    implements Runnable
{
    final Radio195554 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio195554$18(Radio195554 radio195554)
    {
        this$0 = radio195554;
    }
}
