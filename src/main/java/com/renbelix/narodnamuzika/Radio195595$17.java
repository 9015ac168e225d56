/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem. It shows only the item's
 * title and description, and sets the artist, album, year and shoutcast fields to empty strings.
 */
package com.renbelix.narodnamuzika;

final class Radio195595$17 implements Runnable {
	final AudioItem item;
	final Radio195595 radio;

	Radio195595$17(final Radio195595 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio195595.access$5200(this.radio);
		Radio195595.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio195595.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
