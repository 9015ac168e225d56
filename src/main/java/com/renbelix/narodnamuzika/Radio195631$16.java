/*
 * Receives looked-up track info for one item, fills the radio's track-info fields and sets
 * showingTrackInfo. It then swaps dialog 3 for dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195631$16 implements TrackInfoCallback {
	final Radio195631 radio;
	final AudioItem item;
	Radio195631$16(Radio195631 ra, AudioItem item) {
		radio = ra;
		this.item = item;
	}
	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio195631.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year. Title and description still come from
		// the item.
		if(trackInfo != null) {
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
		Radio195631.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio195631.access$5400(radio);
		radio.showDialog(2);
	}
}
