/*
 * Fills the radio's track-info fields from the item and, when present, the looked-up TrackInfo,
 * with blanks otherwise. It then refreshes the views and the menu and replaces dialog 3 with
 * dialog 2.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Radio194781 radio;

	ShowTrackInfoCallback(Radio194781 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3); 
		radio.resetTrackInfo(); 
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, showing only the title and description.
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
		radio.populateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoMenu();
		radio.showDialog(2);
	}

}
