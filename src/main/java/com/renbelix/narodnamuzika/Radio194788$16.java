/*
 * Callback for a track-info lookup on one AudioItem: it closes dialog 3, stops the request, fills
 * the track-info fields from the item and the TrackInfo, calls updateTrackInfo and
 * refreshTrackOptions, then opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194788$16 implements TrackInfoCallback {
	final Radio194788 radio;
	final /* synthetic */ AudioItem val$item;

	Radio194788$16(final Radio194788 _radio, final AudioItem audioItem) {
		this.radio = _radio;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		final String NO_INFO = "";
		radio.removeDialog(3);
		radio.stopTrackInfoRequest();
		radio.trackInfoTitle = val$item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings so values from an earlier item are overwritten.
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = NO_INFO;
			radio.trackInfoAlbum = NO_INFO;
			radio.trackInfoYear = NO_INFO;
		}
		radio.trackInfoShoutcast = NO_INFO;
		radio.trackInfoDescription = val$item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.refreshTrackOptions();
		radio.showDialog(2);
	}
}
