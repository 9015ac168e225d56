/*
 * Removes dialog 3, then shows track info dialog 2 for the item with its title and description and
 * with blank artist, album, year and Shoutcast fields.
 */
package com.renbelix.narodnamuzika;

final class Radio194811$17 implements Runnable {
	final Radio194811 radio;
	final AudioItem item;

	Radio194811$17(Radio194811 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle     = item.title;
		radio.trackInfoArtist    = "";
		radio.trackInfoAlbum     = "";
		radio.trackInfoYear      = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription     = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
