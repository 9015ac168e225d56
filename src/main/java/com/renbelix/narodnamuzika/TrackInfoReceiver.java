/*
 * Callback that copies the AudioItem's title and description plus fetched artist, album and year
 * into the radio's track-info fields, then redraws them and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoReceiver implements
		TrackInfoCallback {
	
	final Radio194793 radio;
	final AudioItem item;

	TrackInfoReceiver(Radio194793 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		radio.removeDialog(3);
		radio.hideLoadingState();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo blanks artist, album and year instead of keeping values from an earlier
		// track.
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoTitle();
		radio.showDialog(2);
	}
}
