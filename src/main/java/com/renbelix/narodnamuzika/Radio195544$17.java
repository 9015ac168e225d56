/*
 * Shows the track-info dialog when no lookup result exists: only the item's title and description
 * are filled in, and artist, album, year and the shoutcast field are cleared.
 */
package com.renbelix.narodnamuzika;

final class Radio195544$17 implements Runnable {
	
	final Radio195544 radio;
	final AudioItem item;
	
	Radio195544$17(Radio195544 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideBuffering();
		radio.refreshPlayerState();
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.logTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
