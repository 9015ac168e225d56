package com.renbelix.narodnamuzika;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
	/** The currently playing radio */
	final Radio195587 radio;
	/** The track item to display */
	final AudioItem item;
	
	/**
	 * Constructor.
	 * @param radio the current radio
	 * @param item the track item to display
	 */
	ShowTrackInfoRunnable(Radio195587 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio195587.clearTrackInfo(radio);
		// The views are refreshed right after clearing, before the flag is set and the new fields
		// are filled in.
		Radio195587.refreshTrackInfoViews(radio);
		radio.trackInfoTitle = item.title;
		// No lookup was made, so only the item's own title and description are shown.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio195587.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
