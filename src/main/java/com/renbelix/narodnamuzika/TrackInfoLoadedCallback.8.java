/*
 * Fills the radio's track-info fields once a TrackInfo lookup finishes: it closes dialog 3, clears
 * the fields, sets the item's title and description plus artist, album and year from the result,
 * then applies, refreshes and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Radio195543 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio195543 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo ti) {
		radio.removeDialog(3);			// dialog shown while the track info is fetched
		Radio195543.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank, but the dialog is still shown.
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio195543.applyTrackInfo(radio);
		radio.showingTrackInfo = true;
		Radio195543.refreshTrackInfoDisplay(radio);
		radio.showDialog(2);			// track info dialog
	}
}
