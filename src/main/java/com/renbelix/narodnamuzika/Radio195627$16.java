/*
 * Fills the radio object's track-info fields for one item, then dismisses dialog 3 and shows
 * dialog 2. Title and description come from the item, while artist, album and year come from the
 * callback result, or are set to empty strings when that result is null.
 */
package com.renbelix.narodnamuzika;

final class Radio195627$16 implements TrackInfoCallback {
	final AudioItem item;
	final Radio195627 radio;
	Radio195627$16(Radio195627 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearLogInterval();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.replaceTrackInfoVars();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog2();
		radio.showDialog(2);	
	}
}
