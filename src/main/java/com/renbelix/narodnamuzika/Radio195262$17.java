/*
 * Shows dialog 2 for an item with no fetched details: it closes dialog 3, releases the downloader,
 * copies only the title and description from the item and blanks the other fields.
 */
package com.renbelix.narodnamuzika;

final class Radio195262$17 implements Runnable {
	private final Radio195262 radio;
	private final AudioItem audioItem;

	Radio195262$17(Radio195262 radio, AudioItem audioItem
	) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.freeTrackInfoDownloader();
		radio.setHttpsReferer();
		radio.trackInfoTitle = audioItem.title;
		// Blanking clears values left over from an earlier track.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.loadTrackInfoNotAvailableText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
