/*
 * Handles a TrackInfo result for the captured item: it drops dialog 3 and the progress view, fills
 * the radio's track-info fields, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195536$16 implements TrackInfoCallback {
	final Radio195536 radio;
	final AudioItem item;
	
	Radio195536$16(Radio195536 windowRadio, AudioItem audioItem) {
		radio = windowRadio;
		item  = audioItem;
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		this.radio.removeDialog(3);
		this.radio.hideTrackInfoProgress();
		
		this.radio.trackInfoTitle = this.item.title;
		
		// A null result still shows the dialog, with artist, album and year blank; title and
		// description always come from the item.
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		
		// The fields are assigned before updateTrackInfoViews, so the views show the new values.
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.refreshTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
