/*
 * Fills the radio's track-info fields once the lookup finishes, closing dialog 3 and opening
 * dialog 2; the title and description come from the AudioItem, and the artist, album and year come
 * from the lookup.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio195566 radio;

	final AudioItem item;

	TrackInfoLoadedCallback(final Radio195566 parRadio, final AudioItem parItem) {
		radio = parRadio;
		item = parItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo parTrackInfo) {
		radio.removeDialog(3);
		radio.resetTextViews();
		radio.trackInfoTitle = item.title;

		if (parTrackInfo != null) {
			radio.trackInfoArtist = parTrackInfo.artist;
			radio.trackInfoAlbum = parTrackInfo.album;
			radio.trackInfoYear = parTrackInfo.year;
		}
		else {
			// A null lookup result still opens the dialog, with a blank artist, album and year.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Always clear this
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showTrackInfo();
		radio.trackInfoShowing = true;
		radio.primeServiceTrackInfoForDisplay();
		radio.showDialog(2);
	}
}
