/*
 * Runnable that closes dialog 3 and the progress indicators, then shows dialog 2 for an item with
 * only its title and description, setting the other track-info fields to empty strings.
 */
package com.renbelix.narodnamuzika;

final class Radio195532$17 implements Runnable {
	public final void run() {
		radio.removeDialog(3);
		radio.hideProgressDialog();
		radio.setNoMute();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.hideDownloadProgress();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
	Radio195532$17(Radio195532 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	final Radio195532 radio;
	final AudioItem item;
}
