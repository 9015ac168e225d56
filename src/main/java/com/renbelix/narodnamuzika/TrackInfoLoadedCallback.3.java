/*
 * Callback that, once track info for an item loads, closes dialog 3, fills the radio's track-info
 * fields and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio194797 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio194797 radio, AudioItem item) {
	this.radio = radio;
	this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
	radio.removeDialog(3);
	{
	    radio.showTrackInfoCallStack();
	    radio.trackInfoTitle = item.title;
	    // A null result still opens the dialog, with artist, album and year blank; title and
	    // description always come from the item.
	    if(trackInfo != null) {
		radio.trackInfoArtist = trackInfo.artist;
		radio.trackInfoAlbum = trackInfo.album;
		radio.trackInfoYear = trackInfo.year;
	    } else {
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
	    }
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    radio.setTrackInfoTitle();
	    radio.showingTrackInfo = true;
	    // The dialog is refreshed only after every field is set, so it shows the new values.
	    radio.updateTrackInfoDialog();
	    radio.showDialog(2);
	}
    }
}
