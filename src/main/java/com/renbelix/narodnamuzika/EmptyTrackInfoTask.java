/*
 * Runnable that fills the radio's track-info fields from the AudioItem alone, blanking artist,
 * album, year and shoutcast, then redraws those views and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class EmptyTrackInfoTask implements Runnable {
	final Radio194793 radio;
	final AudioItem item;

	EmptyTrackInfoTask(Radio194793 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideLoadingState();
		// The title is refreshed before trackInfoTitle is reassigned here, whereas
		// TrackInfoReceiver refreshes it last.
		radio.refreshTrackInfoTitle();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
