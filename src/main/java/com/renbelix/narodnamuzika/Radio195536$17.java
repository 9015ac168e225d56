/*
 * Shows the track-info dialog with only the item's title and description, clearing artist, album,
 * year and shoutcast after removing dialog 3.
 */
package com.renbelix.narodnamuzika;

final class Radio195536$17 implements Runnable {
	final Radio195536 radio;
	final AudioItem item;
	
	Radio195536$17(Radio195536 windowRadio, AudioItem audioItem) {
		radio = windowRadio;
		item  = audioItem;
	}
	
	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.hideTrackInfoProgress();
		// The dialog refresh runs before the fields are reassigned, unlike the TrackInfo callback,
		// which refreshes after updating views.
		this.radio.refreshTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
