/*
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded. Nothing else
 * on the owner is changed.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

//------------------------------------------------------------------------------
final class Radio195255TrackInfoFailedRunnable implements Runnable {
//==============================================================================
  final Radio195255 owner;
  
//------------------------------------------------------------------------------
  Radio195255TrackInfoFailedRunnable(Radio195255 owner) {
//------------------------------------------------------------------------------
    this.owner = owner;
  }
  
//------------------------------------------------------------------------------
  @Override
  public final void run() {
//------------------------------------------------------------------------------
    owner.removeDialog(3);
    // The toast uses the owner as its context, so it must run on the owner's UI thread, which is
    // why this is a Runnable.
    android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }

}
