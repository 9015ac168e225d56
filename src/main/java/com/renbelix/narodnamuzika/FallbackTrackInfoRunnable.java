/*
 * Runnable that removes dialog 3 on the activity, calls cancelErrorToast and disableDialogButtons,
 * and fills the track fields from the AudioItem's title and description, leaving artist, album,
 * year and shoutcast empty. It then shows session stats, sets showingTrackInfo and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class FallbackTrackInfoRunnable
implements Runnable {

	final Radio194864 radio;
	final AudioItem item;

	FallbackTrackInfoRunnable(Radio194864 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelErrorToast();
		radio.disableDialogButtons();
		radio.trackTitle = item.title;
		radio.trackArtist = ""; //$NON-NLS-1$
		radio.trackAlbum = ""; //$NON-NLS-1$
		radio.trackYear = ""; //$NON-NLS-1$
		radio.trackShoutcast = ""; //$NON-NLS-1$
		radio.trackDescription = item.description;
		radio.showSessionStats();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
