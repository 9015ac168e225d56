/*
 * Once track info arrives, replaces dialog 3 on the given Radio195583 with the item's title and
 * description plus the info's artist, album and year, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Radio195583 radio;
	final AudioItem  item;
	TrackInfoLoadedListener(final Radio195583 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(final TrackInfo info) {
		radio.removeDialog(3);
		Radio195583.resetTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year blank.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio195583.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		// Unlike ShowTrackInfoTask, the dialog is prepared only after the fields are set and the
		// views updated.
		Radio195583.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}

}
