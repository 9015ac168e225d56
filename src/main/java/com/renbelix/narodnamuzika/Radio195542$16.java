/*
 * Callback for a track info request on one AudioItem. When it fires, it closes dialog 3, fills
 * Radio195542's trackInfo fields from the item and the info, and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195542$16 implements TrackInfoCallback {

	final Radio195542 radio;

	final AudioItem item;

	Radio195542$16(Radio195542 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);
		Radio195542.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings, while the title and
		// description still come from the item.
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
		Radio195542.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio195542.access$5400(radio);
		radio.showDialog(2);
	}
}
