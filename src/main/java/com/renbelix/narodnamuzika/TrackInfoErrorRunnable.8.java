/*
 * Closes dialog 3 of Radio195537 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Radio195537 outer;

    TrackInfoErrorRunnable(Radio195537 _outer)
    {
	outer = _outer;
    }

    @Override
    public final void run()
    {
	outer.removeDialog(3);
	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
