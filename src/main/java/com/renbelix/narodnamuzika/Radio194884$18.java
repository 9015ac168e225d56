/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194884$18
    implements Runnable
{
    Radio194884$18(Radio194884 paramRadio194884)
    {
        this$0 = paramRadio194884;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio194884 this$0;
}
