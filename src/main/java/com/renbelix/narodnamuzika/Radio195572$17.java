/*
 * Drops dialog 3, cancels the track-info request and shows dialog 2 with only the item's title and
 * description, every other field blank.
 */
package com.renbelix.narodnamuzika;

final class Radio195572$17 implements Runnable {
	private final AudioItem item;
	private final Radio195572 radio;

    Radio195572$17(Radio195572 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		radio.cancelTrackInfoRequest();
		// Refreshes the dialog before the fields below are set, so it sees the values left from
		// before.
		this.radio.refreshTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
