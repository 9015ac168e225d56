/*
 * Closes progress dialog 3 for Radio195257 and opens dialog 2 after filling the radio's shared
 * track info fields from the item itself, without any fetched tags.
 */
package com.renbelix.narodnamuzika;

/**
 * Shows the info dialog with only the item's title and description.
 */
final class Radio195257TrackInfoErrorRunnable implements Runnable {
	final Radio195257 radio;
	final AudioItem item;

	Radio195257TrackInfoErrorRunnable(Radio195257 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		// Blanked so no earlier track's values remain in these shared fields.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
