/*
 * Removes dialog 3 on the radio and shows a long toast (duration 1) saying track info could not be
 * fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class TrackInfoFailureHandler implements Runnable {
	final Radio194837 radio;
	TrackInfoFailureHandler(Radio194837 radio) {
		this.radio = radio;
	}

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
