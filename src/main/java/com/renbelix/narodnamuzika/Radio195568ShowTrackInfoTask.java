/*
 * Fallback for Radio195568 that drops pendingTask and trackInfoItem and opens dialog 2 for the
 * item with no fetched tags, replacing every shared track info field first.
 */
package com.renbelix.narodnamuzika;

/**
 * Shows track info using only the item's own title and description.
 */
final class Radio195568ShowTrackInfoTask implements Runnable
{
	final Radio195568 radio;
	final AudioItem item;

	Radio195568ShowTrackInfoTask(final Radio195568 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
			 
	@Override
	public final void run() {
		radio.removeDialog(3);
		// Both are cleared before any field is written, the same order the tag callback uses.
		radio.pendingTask = null;
		radio.trackInfoItem = null;

	
		radio.trackInfoTitle = item.title;
		// The other fields are cleared, so values from an earlier track are not shown.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;


		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}
}
