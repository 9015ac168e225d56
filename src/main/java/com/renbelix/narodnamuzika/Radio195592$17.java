/*
 * Runnable that opens dialog 2 with only the item's title and description, blanking the other
 * track info fields, after dismissing dialog 3 and the loading state.
 */
package com.renbelix.narodnamuzika;

/** Shows the track details dialog with only the item's own title and description
 */
final class Radio195592$17 implements Runnable {
	
	final Radio195592 radio;
	final AudioItem item;

Radio195592$17(Radio195592 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
}

@Override public final void run() {
	radio.removeDialog(3);
	radio.clearLoadingState();
	// Here the dialog is prepared before the fields are filled, and refreshTrackInfoViews runs
	// once they are set.
	radio.prepareTrackInfoDialog();
	radio.trackInfoTitle = item.title;
	radio.trackInfoArtist = "";
	radio.trackInfoAlbum = "";
	radio.trackInfoYear = "";
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.refreshTrackInfoViews();
	radio.showingTrackInfo = true;
	radio.showDialog(2);
}

}
