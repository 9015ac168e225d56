/*
 * Fills the radio's track-info fields from the audio item and, when present, the looked-up artist,
 * album and year (blanks otherwise), then marks track info as shown before refreshing player state
 * and showing dialog 2.
 */
package com.renbelix.narodnamuzika;

/**
 * Defines callback that handles result of getting information about track.
 */
final class Radio195544$16 implements
		TrackInfoCallback {
	final Radio195544 radio;
	final AudioItem item;
	
	Radio195544$16(Radio195544 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoResult(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideBuffering();
		// Title and description always come from the item, never from trackInfo.
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.logTrackInfo();
		
		radio.showingTrackInfo = true;
		radio.refreshPlayerState();
		radio.showDialog(2);
	}
}
