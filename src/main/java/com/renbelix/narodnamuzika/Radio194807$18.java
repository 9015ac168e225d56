/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message in its place.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194807$18 implements Runnable
{
   final Radio194807 radio;

   Radio194807$18( Radio194807 radio )
   {
      this.radio = radio;
   }

   @Override
   public final void run()
   {
      radio.removeDialog( 3 );
      Toast.makeText( radio, R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG ).show();
   }

}
