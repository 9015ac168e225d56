/*
 * Runnable that removes dialog 3 on its owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195575$18
    implements Runnable
{
    final Radio195575 owner;

    Radio195575$18(Radio195575 radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
