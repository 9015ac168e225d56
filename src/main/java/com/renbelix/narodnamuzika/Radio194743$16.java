/*
 * Fills the radio's track-info fields from a lookup result and opens dialog 2 after removing
 * dialog 3, taking title and description from the item and artist, album and year from the result.
 */
package com.renbelix.narodnamuzika;

final class Radio194743$16 implements TrackInfoCallback {
	final AudioItem item;
	final Radio194743 radio;

	Radio194743$16(Radio194743 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		Radio194743.resetTrackInfo(radio);

		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio194743.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio194743.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
