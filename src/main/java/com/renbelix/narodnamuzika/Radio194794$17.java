/*
 * Shows the track-info dialog with only the item's title and description: it removes dialog 3,
 * clears the artist, album, year and shoutcast fields, and shows dialog 2. Unlike Radio194794$16,
 * it calls access$5400 before filling the fields rather than after.
 */
package com.renbelix.narodnamuzika;

final class Radio194794$17 implements Runnable {
	final Radio194794 radio;
	final AudioItem item;

	Radio194794$17(Radio194794 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio194794.access$5200(radio);
		Radio194794.access$5400(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio194794.access$5000(radio);
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
