/*
 * Fallback for Radio195637 when no tags can be read: it closes dialog 3, rewrites every shared
 * track info field from the item alone, and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195637InfoErrorRunnable
	implements Runnable
{
	/**
	 * Shows the item's own title and description with empty artist, album and year.
	 */
	Radio195637InfoErrorRunnable(Radio195637 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		// Shoutcast is blanked too, so nothing from an earlier stream lookup remains.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}

	final Radio195637 radio;
	final AudioItem item;
}
