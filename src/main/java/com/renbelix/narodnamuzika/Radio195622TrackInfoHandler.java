/*
 * Tag callback for one Radio195622 item: it closes dialog 3, rewrites every shared track info
 * field from the item and the tags, then opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195622TrackInfoHandler implements TrackInfoCallback {
	final Radio195622 radio;
	final AudioItem item;

	
	Radio195622TrackInfoHandler(Radio195622 that, AudioItem item) {
		this.radio = that; 
		this.item = item;
	}

	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.trackInfoScrollY = 0;
		// Title and description always come from the item. A null trackInfo blanks artist, album
		// and year so values from the previous track don't show.
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			// The chained assignment sets all three to the same "" literal, from right to left.
			radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		}
		// This tag path has no stream status, so shoutcast is always blank.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		// All fields are set before showDialog, so the dialog shows this track's data.
		radio.showDialog(2);
	}
}
