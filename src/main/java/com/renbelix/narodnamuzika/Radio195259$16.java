/*
 * Fills the radio's info fields when track info arrives: closes dialog 3, clears old info, takes
 * the title and description from the item and artist, album and year from trackInfo (empty strings
 * when it is null), then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195259$16 implements TrackInfoCallback {
	final Radio195259 radio;
	final AudioItem item;

	Radio195259$16(Radio195259 r, AudioItem it) { radio = r; item = it; }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearInfo();
		radio.infoTitle = item.title;
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoYear = trackInfo.year;
		}
		else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.removeInfoDuplicates();
		radio.showingTrackInfo = true;
		radio.adjustPitch();
		radio.showDialog(2);
	}

}
