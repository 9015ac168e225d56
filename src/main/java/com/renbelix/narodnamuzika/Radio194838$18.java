/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194838$18 implements Runnable {
     Radio194838$18(Radio194838 radio) {
          super();
          this.this$0 = radio;
     }

     final Radio194838 this$0;

     @Override
     public final void run() {
          this.this$0.removeDialog(3);
          // Duration 1 is Toast.LENGTH_LONG.
          Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
     }
}
