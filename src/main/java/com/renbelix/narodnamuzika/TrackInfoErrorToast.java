/*
 * When run, removes dialog 3 from the held Radio194741 and shows a long toast saying track
 * information is unavailable.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Radio194741 radio;
	TrackInfoErrorToast(Radio194741 r) { radio = r; }
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
