/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be retrieved.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195623$18
        implements Runnable
{
    final /* synthetic */ Radio195623 this$0;

    Radio195623$18(final Radio195623 this$0)
    {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
