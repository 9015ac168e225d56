/*
 * Shows track info from the item alone, with artist, album and year left blank, calling
 * updateTrackInfoMenu before filling the fields rather than after.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio194781 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio194781 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3); 
		radio.resetTrackInfo();
		radio.updateTrackInfoMenu();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.populateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
