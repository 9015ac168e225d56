/*
 * Opens the radio's track-info dialog with only the item's title and description, setting artist,
 * album, year and shoutcast fields to empty strings.
 */
package com.renbelix.narodnamuzika;

final class Radio194743$17 implements Runnable {
	final Radio194743 radio;
	final AudioItem item;

	Radio194743$17(Radio194743 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio194743.resetTrackInfo(radio);
		// Here prepareTrackInfoDialog runs before the fields are set, while the result callback
		// calls it after refreshing the views.
		Radio194743.prepareTrackInfoDialog(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio194743.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
