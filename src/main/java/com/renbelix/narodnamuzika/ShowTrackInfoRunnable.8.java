/*
 * Shows track info for an item using only its own title and description: it closes dialog 3,
 * clears and refreshes the display, fills title and description with the other fields blank,
 * applies them, then opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Radio195543 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio195543 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);			// dialog shown while the track info is fetched
		Radio195543.clearTrackInfo(radio);
		Radio195543.refreshTrackInfoDisplay(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio195543.applyTrackInfo(radio);
   		radio.showingTrackInfo = true;
   		radio.showDialog(2);			// track info dialog
	}
}
