/*
 * Runnable that shows the track info dialog for one AudioItem without fetched data, taking title
 * and description from the item and leaving the other fields blank.
 */
package com.renbelix.narodnamuzika;

final class Radio195542$17 implements Runnable {

	final Radio195542 radio;

	final AudioItem item;

	Radio195542$17(Radio195542 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio195542.access$5200(radio);
		// Unlike the callback in Radio195542$16, access$5400 runs here before the fields are set,
		// not after showingTrackInfo.
		Radio195542.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio195542.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
