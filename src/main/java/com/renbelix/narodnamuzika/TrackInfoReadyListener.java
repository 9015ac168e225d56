package com.renbelix.narodnamuzika;

/**
 * Shows the track info dialog once info is ready.
 */
final class TrackInfoReadyListener implements TrackInfoCallback
{
	final Radio195568 radio;
	final AudioItem item;

	TrackInfoReadyListener(final Radio195568 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReady(final TrackInfo parsedInfo) {
		radio.removeDialog(3);
		radio.onTrackInfoReceived();

		// These fields are filled before showDialog, which reads them.
		radio.trackInfoTitle = item.title;
	
		// A null result clears the fields, so values from an earlier track are not shown.
		if (parsedInfo != null) {
			radio.trackInfoArtist = parsedInfo.artist;
			radio.trackInfoAlbum = parsedInfo.album;
			radio.trackInfoYear = parsedInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.hideDialogs();

		radio.showingTrackInfo = true;

		radio.exitFullScreen();

		radio.showDialog(2);
	}			   
}
