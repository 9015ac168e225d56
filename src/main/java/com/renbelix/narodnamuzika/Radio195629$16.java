/*
 * Handles a track-info lookup for one AudioItem: it removes dialog 3, stops the lookup, and fills
 * the radio's track-info fields from the result, or with empty strings when it is null. It takes
 * the title and description from the item, then refreshes the views and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195629$16 implements TrackInfoCallback {

	final Radio195629 radio;
	final AudioItem item;

	Radio195629$16(Radio195629 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.stopTrackInfoLookup();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;

		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.fillProgressTimes();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoViews();
		radio.showDialog(2);
	}
}
