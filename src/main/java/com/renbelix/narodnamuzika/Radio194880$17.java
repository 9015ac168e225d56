/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast, after closing dialog 3.
 */
package com.renbelix.narodnamuzika;

final class Radio194880$17 implements Runnable {
	
	final Radio194880 radio;
	final AudioItem item;

	Radio194880$17(Radio194880 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio194880.access$5200(radio);
		Radio194880.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio194880.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
