/*
 * Shows a track's details from the AudioItem alone: it closes dialog 3, fills the radio's
 * track-info fields with the item's title and description, blanks the rest, marks the info as
 * showing and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio195566 radio;

	final AudioItem item;

	ShowTrackInfoRunnable(final Radio195566 parRadio, final AudioItem parItem) {
		radio = parRadio;
		item = parItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTextViews();
		radio.primeServiceTrackInfoForDisplay();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showTrackInfo();
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
}
