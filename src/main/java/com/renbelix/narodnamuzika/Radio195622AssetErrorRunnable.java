/*
 * Fallback for Radio195622 when no tags can be read: every shared track info field is rewritten
 * from the item alone before dialog 2 opens.
 */
package com.renbelix.narodnamuzika;

final class Radio195622AssetErrorRunnable implements Runnable {
	final Radio195622 radio;
	final AudioItem item;

	
	Radio195622AssetErrorRunnable(Radio195622 that, AudioItem item) { 
		this.radio = that; 
		this.item = item;
	}

	
	@Override
	public final void run() {
		// Dialog 3 is closed and dialog 2 is shown.
		radio.removeDialog(3);
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are cleared so the dialog doesn't show values left
		// from an earlier track.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// showingTrackInfo is set before showDialog(2), so it is already true when the dialog is
		// requested.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
