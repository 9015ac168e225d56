/*
 * Shows the track info dialog for an item with only its title and description, clearing artist,
 * album, year and shoutcast, after removing the progress dialog.
 */
package com.renbelix.narodnamuzika;

final class Radio195589$17 implements Runnable {
	private final Radio195589 radio;
	private final AudioItem item;
	Radio195589$17(Radio195589 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3: track info progress dialog, 2: track info dialog
		radio.removeDialog(3);
		radio.closeTrackInfoDialog();
		radio.restoreRequestedOrientation();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// All fields are set before the display strings are rebuilt and dialog 2 is shown.
		radio.updateTrackInfoDisplayStrings();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
