/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, run as a
 * Runnable.
 */
package com.renbelix.narodnamuzika;

final class Radio195533$18 implements Runnable {
    final Radio195533                   radio;
    
    Radio195533$18 (Radio195533 inst) {
        this.radio = inst;
    }
    
    @Override
    public final void run () {
		radio.removeDialog(3);
		android.widget.Toast.makeText(radio, com.renbelix.narodnamuzika.R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
