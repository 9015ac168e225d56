/*
 * Runnable that opens the track-info dialog without a lookup result: it closes dialog 3, stops the
 * request and takes only the title and description from the item, emptying the other fields.
 * Unlike the TrackInfoCallback, it calls refreshTrackOptions before setting showingTrackInfo.
 */
package com.renbelix.narodnamuzika;

final class Radio194788$17 implements Runnable {
	final Radio194788 radio;
	final /* synthetic */ AudioItem val$item;

	Radio194788$17(final Radio194788 _radio, final AudioItem audioItem) {
		this.radio = _radio;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		final String NO_INFO = "";
		radio.removeDialog(3);
		radio.stopTrackInfoRequest();
		radio.refreshTrackOptions();
		radio.trackInfoTitle = val$item.title;
		radio.trackInfoArtist = NO_INFO;
		radio.trackInfoAlbum = NO_INFO;
		radio.trackInfoYear = NO_INFO;
		radio.trackInfoShoutcast = NO_INFO;
		radio.trackInfoDescription = val$item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
