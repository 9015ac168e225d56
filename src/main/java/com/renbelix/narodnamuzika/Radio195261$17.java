package com.renbelix.narodnamuzika;

/**
 * The Class Radio195261$17.
 */
final class Radio195261$17 implements Runnable {
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// dialog 3: track info progress dialog
		radio.removeDialog(3);
		Radio195261.access$5200(radio);
		Radio195261.access$5400(radio);
		// Only the item's own title and description are shown. Every other field is blanked.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio195261.access$5000(radio);
		// The flag must be set before dialog 2 is shown, as in the callback path.
		radio.showingTrackInfo = true;
		// dialog 2: track info dialog
		radio.showDialog(2);
	}
	
	Radio195261 radio;
	AudioItem item;
	
	Radio195261$17(Radio195261 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}	
}
