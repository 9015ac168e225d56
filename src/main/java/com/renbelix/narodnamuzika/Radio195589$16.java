/*
 * Fills the radio's track info fields from the item and the received info, then swaps the progress
 * dialog for the track info dialog and restores the screen orientation.
 */
package com.renbelix.narodnamuzika;

final class Radio195589$16 implements TrackInfoCallback {
	private final Radio195589 radio;
	private final AudioItem item;
	Radio195589$16(Radio195589 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo icyInfo) {
		// 3: track info progress dialog, 2: track info dialog
		radio.removeDialog(3);
		radio.closeTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (icyInfo != null) {
			radio.trackInfoArtist = icyInfo.artist;
			radio.trackInfoAlbum = icyInfo.album;
			radio.trackInfoYear = icyInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Display strings are rebuilt only after every field is set, so the dialog shows this item
		// rather than the previous one.
		radio.updateTrackInfoDisplayStrings();
		radio.showingTrackInfo = true;
		radio.restoreRequestedOrientation();
		radio.showDialog(2);
	}
}
