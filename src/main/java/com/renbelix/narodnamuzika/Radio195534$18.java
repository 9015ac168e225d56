package com.renbelix.narodnamuzika;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that no track info could be fetched.
 */
final class Radio195534$18 implements Runnable
{
   final  Radio195534 owner;

   Radio195534$18( Radio195534 r
			)
   {
      owner = r;
      
   }

   @Override
   public final void run()
   {
      // Removes dialog 3 first so it does not stay open behind the message.
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info,
				    Toast.LENGTH_LONG).show();
   }

}
