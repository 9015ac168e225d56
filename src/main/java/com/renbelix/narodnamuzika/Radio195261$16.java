package com.renbelix.narodnamuzika;

/**
 * Callback that shows the track info dialog once the track info has been retrieved.
 */
final class Radio195261$16 implements TrackInfoCallback {
	
	/* (non-Javadoc)
	 * @see com.renbelix.narodnamuzika.TrackInfoCallback#onTrackInfo(com.renbelix.narodnamuzika.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3: track info progress dialog
		radio.removeDialog(3);
		// The progress dialog is removed first so that it never stays under the info dialog.
		Radio195261.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings replace the fields when the info is missing, so no values from a
			// previous track are shown.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio195261.access$5000(radio);
		// The flag is set before dialog 2 is shown.
		radio.showingTrackInfo = true;
		Radio195261.access$5400(radio);
		// dialog 2: track info dialog
		radio.showDialog(2);
	}
	
	Radio195261 radio;
	AudioItem item;
	
	Radio195261$16(Radio195261 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}	
}
