/*
 * Track-info callback for one AudioItem: it closes dialog 3, refills the radio's track-info fields
 * and opens dialog 2. Title and description always come from the item. Artist, album and year come
 * from the result, or are set to empty strings when the result is null; shoutcast is always set to
 * empty.
 */
package com.renbelix.narodnamuzika;

final class Radio195556$16 implements TrackInfoCallback {
	final Radio195556 radio;
	final AudioItem item;

	Radio195556$16(Radio195556 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateLabelCurrentPublisher();
		radio.showingTrackInfo = true;
		radio.setupFavoriteStar();
		radio.showDialog(2);
	}
}
