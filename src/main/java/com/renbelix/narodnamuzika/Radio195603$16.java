/*
 * Handles the track-info result for one audio item: it removes dialog 3, fills the activity's
 * track-info fields from the result, using empty artist, album and year when the result is null,
 * updates the cover art and then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195603$16 implements TrackInfoCallback {
	final Radio195603 radio;
	final AudioItem item;
	Radio195603$16(Radio195603 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.initTrackInfo();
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
		radio.updateTrackInfoCoverArt();
		radio.showingTrackInfo = true;
		radio.initTrackInfoDialog();
		radio.showDialog(2);
	}
}
