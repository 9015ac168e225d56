/*
 * Shows track info for one item when no details were looked up. It dismisses dialog 3, blanks the
 * artist, album, year and shoutcast fields, keeps the item's title and description, and shows
 * dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195627$17 implements Runnable {
	final AudioItem item;
	final Radio195627 radio;
	Radio195627$17(Radio195627 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearLogInterval();
		radio.prepareTrackInfoDialog2();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.replaceTrackInfoVars();
		radio.showingTrackInfo = true;
		radio.showDialog(2);				
	}
}
