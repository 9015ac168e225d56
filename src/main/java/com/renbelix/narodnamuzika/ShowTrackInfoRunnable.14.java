/*
 * Fills the Radio195576 track info fields from the audio item alone, with artist, album, year and
 * shoutcast left blank, refreshes the views, then closes dialog 3 and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {
	private final AudioItem item;
	private final Radio195576 radio;
	ShowTrackInfoRunnable(Radio195576 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();

		radio.clearTrackInfoViews();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
