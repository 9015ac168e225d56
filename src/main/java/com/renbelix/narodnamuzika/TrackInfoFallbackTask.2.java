/*
 * Runnable that shows dialog 2 with track info built from the AudioItem alone: the title and
 * description come from the item, while the artist, album, year and shoutcast fields are set to
 * empty strings.
 */
package com.renbelix.narodnamuzika;

/**
 * Fallback method when track info could not be retrieved.
 */
final class TrackInfoFallbackTask implements Runnable {
	final Radio195565 radio;
	final AudioItem item;

	TrackInfoFallbackTask(Radio195565 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio195565.access$5200(radio);
		Radio195565.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = ""; //$NON-NLS-1$
		radio.trackInfoAlbum = ""; //$NON-NLS-1$
		radio.trackInfoYear = ""; //$NON-NLS-1$
		radio.trackInfoShoutcast = ""; //$NON-NLS-1$
		radio.trackInfoDescription = item.description;
		Radio195565.access$5000(radio);
		// The flag is set before showDialog(2) is called.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
