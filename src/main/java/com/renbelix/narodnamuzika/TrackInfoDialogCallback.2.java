/*
 * Track-info callback for a Radio194864 activity: it removes dialog 3, calls cancelErrorToast,
 * fills title and description from the AudioItem and artist, album and year from the TrackInfo,
 * then shows session stats and dialog 2. A null info leaves those three fields empty.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDialogCallback
		implements TrackInfoCallback {
	
	final Radio194864 radio;
	final AudioItem item;
	
	TrackInfoDialogCallback(Radio194864 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.cancelErrorToast();
		radio.trackTitle = item.title;
		if (info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackYear = info.year;
		} else {
			radio.trackArtist = ""; //$NON-NLS-1$
			radio.trackAlbum = ""; //$NON-NLS-1$
			radio.trackYear = ""; //$NON-NLS-1$
		}
		radio.trackShoutcast = ""; //$NON-NLS-1$
		radio.trackDescription = item.description;
		radio.showSessionStats();
		radio.showingTrackInfo = true;
		radio.disableDialogButtons();
		radio.showDialog(2);
	}
}
