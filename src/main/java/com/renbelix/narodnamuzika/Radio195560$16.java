/*
 * Callback that fills the radio's track-info fields from a lookup result for one item and then
 * shows dialog 2; a null result leaves artist, album and year empty.
 */
package com.renbelix.narodnamuzika;

final class Radio195560$16 implements TrackInfoCallback {
	final Radio195560 radio;
	final AudioItem item;
	
	Radio195560$16(Radio195560 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.hideTrackInfoProgress();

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
		// Cleared on both branches, so a value from an earlier track never carries over.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.setLocalizedTrackInfoDescription();

		radio.showingTrackInfo = true;

		radio.cleanUpPreviousTrackInfo();

		radio.showDialog(2);
	}
}
