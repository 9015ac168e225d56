/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195632$18 implements Runnable
{
    Radio195632$18(Radio195632 this$0)
    {
        outer = this$0;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio195632 outer;
}
