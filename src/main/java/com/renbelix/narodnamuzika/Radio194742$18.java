/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast; the 1 given to makeText equals
 * Toast.LENGTH_LONG.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194742$18 implements Runnable
{
    final Radio194742 this$0;
    
    Radio194742$18(Radio194742 radio194742)
    {
        this$0 = radio194742;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
