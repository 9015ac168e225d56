/*
 * Closes the loading dialog and shows a long toast with the unable_to_get_track_info text when
 * track info cannot be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194841$18 implements Runnable {

//	----------------------------------------------------------------------------------
//  Properties
//	----------------------------------------------------------------------------------

    private final Radio194841 radio;

//  -----------------------------------------------------------------------------------
//	Constructor
//	-----------------------------------------------------------------------------------

	Radio194841$18(Radio194841 radio) {
		this.radio = radio;
	}

//	-----------------------------------------------------------------------------------
//  Methods
//	-----------------------------------------------------------------------------------

	@Override
	public final void run() {
		// Dialog 3: loading track info
		radio.removeDialog(3);
		// radio is passed as the Context for the toast, so Radio194841 must be a Context.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
