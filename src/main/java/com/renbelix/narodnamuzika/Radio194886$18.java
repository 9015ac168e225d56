/*
 * Drops dialog 3 and shows a toast with the unable-to-get-track-info string, using duration 1,
 * which is Toast.LENGTH_LONG.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194886$18 implements Runnable
{
	final Radio194886 outer;

    Radio194886$18(Radio194886 _pcls)
    {
		outer = _pcls;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
