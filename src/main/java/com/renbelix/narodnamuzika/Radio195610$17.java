/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * clearing the other fields.
 */
package com.renbelix.narodnamuzika;

final class Radio195610$17 implements Runnable {
	final Radio195610 radio;
	final AudioItem item;
	
	Radio195610$17(Radio195610 radio_, AudioItem item_) {
		radio = radio_;
		item = item_;
	}
	
	@Override
	public final void run() {
		
		radio.removeDialog(3);
		Radio195610.clearTrackInfo(radio);
		// Unlike Radio195610$16, the dialog is prepared before the fields are filled in.
		Radio195610.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio195610.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
