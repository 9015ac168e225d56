/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.renbelix.narodnamuzika;

import android.widget.Toast;

final class Radio194866$18 implements Runnable {  Radio194866$18(final  Radio194866 radio) {
	        this.radio = radio;
	    }

	    @Override
	    public final void run() {
	        this.radio.removeDialog(3);
	        Toast.makeText( this.radio,
	            R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
	           .show();
	    }
	    
	    final  Radio194866 radio;
	}
