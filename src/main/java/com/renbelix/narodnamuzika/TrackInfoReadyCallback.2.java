/*
 * Fills the Radio195576 track info fields from the item's title and description, plus artist,
 * album and year from the fetched track, then closes dialog 3 and opens dialog 2 showing them.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final AudioItem item;
	final Radio195576 radio;
	TrackInfoReadyCallback(Radio195576 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3);
		
		radio.resetTrackInfo();
		
		radio.trackInfoTitle = item.title;
		
		// A null track still opens the dialog, with artist, album and year set to empty strings.
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfoViews();
		
		radio.showingTrackInfo = true;

		radio.clearTrackInfoViews();
		
		radio.showDialog(2);
	}
}
