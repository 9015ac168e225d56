/*
 * Shows track info without lookup data: it removes dialog 3, stops the lookup and refreshes the
 * views. It then blanks artist, album, year and shoutcast, takes the title and description from
 * the item, and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195629$17 implements Runnable {

	final Radio195629 radio;

	final AudioItem item;

	Radio195629$17(Radio195629 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopTrackInfoLookup();
		radio.updateTrackInfoViews();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.fillProgressTimes();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
