package com.renbelix.narodnamuzika;

// Shows the track info dialog with the received artist, album and year,
// or with empty values if no track info was received.

final class Radio194811$16 implements TrackInfoCallback {
	final Radio194811 radio;
	final AudioItem item;

	Radio194811$16(Radio194811 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();

		radio.trackInfoTitle     = item.title;

		radio.trackInfoArtist    = (trackInfo != null) ? trackInfo.artist : "";
		radio.trackInfoAlbum     = (trackInfo != null) ? trackInfo.album  : "";
		radio.trackInfoYear      = (trackInfo != null) ? trackInfo.year   : "";
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription     = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
