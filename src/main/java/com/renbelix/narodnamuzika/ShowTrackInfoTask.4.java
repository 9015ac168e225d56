/*
 * Fills the track-info fields of the given Radio195583 from the AudioItem alone: title and
 * description are copied, while artist, album, year and shoutcast are blanked. It then refreshes
 * the views, marks the info as shown and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

// Shows a dialog
final class ShowTrackInfoTask implements Runnable {
	private final Radio195583 radio;
	private final AudioItem item;
	ShowTrackInfoTask(final Radio195583 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio195583.resetTrackInfo(radio);
		Radio195583.prepareTrackInfoDialog(radio);
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio195583.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
