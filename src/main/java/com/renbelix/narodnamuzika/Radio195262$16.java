/*
 * Track-info callback: closes dialog 3, releases the downloader, fills the radio's track-info
 * fields from the item and the result, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195262$16 implements TrackInfoCallback {
	private final Radio195262 radio;
	private final AudioItem audioItem;

	Radio195262$16(Radio195262 radio, AudioItem audioItem
	) {
		this.radio = radio;
		this.audioItem = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.freeTrackInfoDownloader();
		radio.trackInfoTitle = audioItem.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			// A null result blanks artist, album and year, so values from an earlier track are not
			// shown.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.loadTrackInfoNotAvailableText();
		radio.showingTrackInfo = true;
		radio.setHttpsReferer();
		radio.showDialog(2);
	}
}
