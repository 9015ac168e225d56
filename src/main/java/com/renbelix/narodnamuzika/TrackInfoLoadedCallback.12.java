/*
 * Callback that fills the Radio195565 track info fields from a TrackInfo result and its AudioItem,
 * then shows dialog 2; the title and description always come from the item.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio195565 radio;
	final AudioItem item; 

	TrackInfoLoadedCallback(Radio195565 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio195565.access$5200(radio);

		radio.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = ""; //$NON-NLS-1$
			radio.trackInfoAlbum = ""; //$NON-NLS-1$
			radio.trackInfoYear = ""; //$NON-NLS-1$
		}

		radio.trackInfoShoutcast = ""; //$NON-NLS-1$
		radio.trackInfoDescription = item.description;
		Radio195565.access$5000(radio);
		radio.showingTrackInfo = true;

		Radio195565.access$5400(radio);

		radio.showDialog(2);
	}

}
