/*
 * Runnable that removes dialog 3 from the given Radio195577 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio195577$18 implements Runnable
{
	final Radio195577 outer;



	Radio195577$18(Radio195577 outerIn)
	{
		outer = outerIn;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
