/*
 * Tag callback for one Radio195568 item: the progress dialog is closed, the pending references are
 * dropped, and every shared track info field is rewritten before dialog 2 opens.
 */
package com.renbelix.narodnamuzika;

/**
 * Shows the track info dialog once info is ready.
 */
final class Radio195568TrackInfoReadyListener implements TrackInfoCallback
{
	final Radio195568 radio;
	final AudioItem item;

	Radio195568TrackInfoReadyListener(final Radio195568 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo parsedInfo) {
		radio.removeDialog(3);
		// pendingTask and trackInfoItem are cleared first, so they are already null when the
		// dialog comes up.
		radio.pendingTask = null;
		radio.trackInfoItem = null;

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

		// This tag path has no stream status, so shoutcast is always blank.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;


		radio.showingTrackInfo = true;


		radio.showDialog(2);
	}			   
}
