package com.renbelix.narodnamuzika;

/**
 * UI callback called when track information is ready: shows it in the
 * track info dialog.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {


	/** The currently playing radio */
	final Radio195587 radio;
	/** The track item to display */
	final AudioItem item;
	/**
	 * Constructor.
	 * @param radio the current radio
	 * @param item the track item to display
	 */
	TrackInfoReadyCallback(Radio195587 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
				Radio195587.clearTrackInfo(radio);
				radio.trackInfoTitle = item.title;
				// A null result still opens the dialog. Artist, album and year are blanked so that
				// values from an earlier track do not remain.
				if (trackInfo != null) {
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
				Radio195587.updateTrackInfoViews(radio);
				// The flag is set before the refresh, so the refreshed views reflect the dialog
				// being shown.
				radio.showingTrackInfo = true;
				Radio195587.refreshTrackInfoViews(radio);
				radio.showDialog(2);
	}
}
