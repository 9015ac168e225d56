/*
 * Handles a track-info lookup for one item by closing dialog 3, filling Radio194880's track-info
 * fields, and then showing dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194880$16 implements TrackInfoCallback {
	
	final Radio194880 radio;
	final AudioItem item;

	Radio194880$16(Radio194880 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio194880.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from a previous track do not
		// remain on screen.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio194880.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio194880.access$5400(radio);
		radio.showDialog(2);
	}
}
