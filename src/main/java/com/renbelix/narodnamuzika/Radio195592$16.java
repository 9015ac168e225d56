/*
 * Callback that fills the activity's track info fields from the looked-up details, dismisses
 * dialog 3 and the loading state, refreshes the views and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

/** Shows the track details dialog once the track info is available
 */
final class Radio195592$16 implements TrackInfoCallback {
	
	final Radio195592 radio;
	final AudioItem item;

Radio195592$16(Radio195592 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
}

@Override public final void onTrackDetails(TrackInfo trackDetails) {
	radio.removeDialog(3);
	radio.clearLoadingState();
	radio.trackInfoTitle = item.title;
	// Null details still open the dialog; it then shows the item's title and description with
	// artist, album and year blank.
	if (trackDetails != null) {
		radio.trackInfoArtist = trackDetails.artist;
		radio.trackInfoAlbum = trackDetails.album;
		radio.trackInfoYear = trackDetails.year;
	} else {
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
	}
	radio.trackInfoShoutcast = "";
	radio.trackInfoDescription = item.description;
	radio.refreshTrackInfoViews();
	radio.showingTrackInfo = true;
	radio.prepareTrackInfoDialog();
	radio.showDialog(2);
}

}
