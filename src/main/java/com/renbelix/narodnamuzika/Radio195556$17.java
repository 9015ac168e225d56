/*
 * Shows the info dialog for an AudioItem without looked-up data. It closes dialog 3, fills only
 * title and description from the item, blanks the other fields and opens dialog 2. Unlike the
 * track-info callback, it sets up the favorite star before filling the fields.
 */
package com.renbelix.narodnamuzika;

final class Radio195556$17 implements Runnable {
	final Radio195556 radio;
	final AudioItem item;

	Radio195556$17(Radio195556 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.setupFavoriteStar();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateLabelCurrentPublisher();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
