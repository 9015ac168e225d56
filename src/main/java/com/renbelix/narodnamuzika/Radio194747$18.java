/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched; no info dialog is opened.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194747$18
    implements Runnable
{

    @Override
    public final void run()
    {
        _this.removeDialog(3);
        Toast.makeText(_this,
        		R.string.unable_to_get_track_info,
        				Toast.LENGTH_LONG).show();

    }

    final Radio194747 _this;

    Radio194747$18(Radio194747 radio194747)
    {
        _this = radio194747;
    }
}
