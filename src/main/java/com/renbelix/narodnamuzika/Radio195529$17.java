/*
 * Fills the radio's track-info fields from the AudioItem alone: title and description are copied,
 * and artist, album, year and Shoutcast are cleared. It then marks track info as showing and swaps
 * dialog 3 for dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195529$17 implements Runnable {
	final Radio195529 radio;
	final AudioItem item;

	Radio195529$17(Radio195529 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio195529.access$5200(radio);
		Radio195529.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio195529.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
