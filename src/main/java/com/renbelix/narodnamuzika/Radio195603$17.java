/*
 * Shows dialog 2 for one audio item with only its title and description, clearing artist, album,
 * year and shoutcast text; the dialog is prepared before the fields are set.
 */
package com.renbelix.narodnamuzika;

final class Radio195603$17 implements Runnable {
	final Radio195603 radio;
	final AudioItem item;
	Radio195603$17(Radio195603 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.initTrackInfo();
		radio.initTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoCoverArt();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
