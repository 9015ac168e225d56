/*
 * Fills the radio's track-info fields from one AudioItem and the received TrackInfo, then shows
 * dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195572$16 implements TrackInfoCallback {
	private final AudioItem item;
	private final Radio195572 radio;

    Radio195572$16(Radio195572 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed and the request cancelled before any field is set.
		this.radio.removeDialog(3);
		radio.cancelTrackInfoRequest();
		this.radio.trackInfoTitle = this.item.title;
		// A null info blanks artist, album and year; title and description still come from the
		// item.
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Views are updated from the new fields before showingTrackInfo is set and the dialog is
		// refreshed and shown.
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.refreshTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
