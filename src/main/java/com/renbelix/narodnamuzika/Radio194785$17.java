/*
 * Shows only the item's title and description in track-info dialog 2, with every other field
 * empty, after removing dialog 3 and clearing old info; unlike the TrackInfo callback, it
 * refreshes before filling the fields.
 */
package com.renbelix.narodnamuzika;

final class Radio194785$17 implements Runnable {
	final Radio194785 radio;
	final AudioItem item;

	Radio194785$17(Radio194785 raadio, AudioItem audioItem) {
		radio = raadio;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.refreshTrackInfo();

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
