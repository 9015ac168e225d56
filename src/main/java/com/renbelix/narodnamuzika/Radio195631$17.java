/*
 * Fills the radio's track-info fields using only the item's title and description, and blanks
 * artist, album, year and Shoutcast text. It then swaps dialog 3 for dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195631$17 implements Runnable {
	final Radio195631 radio;
	final AudioItem item;
	Radio195631$17(Radio195631 ra, AudioItem item) {
		radio = ra;
		this.item = item;
	}
	@Override public final void run() {
		radio.removeDialog(3);
		Radio195631.access$5200(radio);
		Radio195631.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio195631.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
