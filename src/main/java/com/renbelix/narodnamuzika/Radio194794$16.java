/*
 * Fills radio's track-info fields from the item and the fetched TrackInfo, removing dialog 3 first
 * and showing dialog 2 last. A null trackInfo leaves the artist, album and year empty. The title
 * and description always come from the item, the shoutcast field is always cleared, and
 * trackInfoShowing is set before the dialog is shown.
 */
package com.renbelix.narodnamuzika;

final class Radio194794$16 implements TrackInfoCallback {
	final Radio194794 radio;
	final AudioItem item;

	Radio194794$16(Radio194794 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio194794.access$5200(radio);
		radio.trackInfoTitle = item.title;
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
		Radio194794.access$5000(radio);
		radio.trackInfoShowing = true;
		Radio194794.access$5400(radio);
		radio.showDialog(2);
	}
}
