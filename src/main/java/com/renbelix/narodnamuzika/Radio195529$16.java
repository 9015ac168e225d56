/*
 * Fills the radio's track-info fields for one AudioItem, then swaps dialog 3 for dialog 2. Title
 * and description always come from the item; artist, album and year come from tinfo, or become
 * empty strings when tinfo is null; the Shoutcast field is always cleared.
 */
package com.renbelix.narodnamuzika;

final class Radio195529$16 implements TrackInfoCallback {
	final Radio195529 radio;
	final AudioItem item;

	Radio195529$16(Radio195529 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tinfo) {
		radio.removeDialog(3);
		Radio195529.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (tinfo != null) {
			radio.trackInfoArtist = tinfo.artist;
			radio.trackInfoAlbum = tinfo.album;
			radio.trackInfoYear = tinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio195529.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio195529.access$5400(radio);
		radio.showDialog(2);
	}
}
