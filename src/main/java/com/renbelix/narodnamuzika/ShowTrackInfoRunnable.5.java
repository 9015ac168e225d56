/*
 * Runnable that fills a Radio194839's track info fields from an AudioItem alone, with artist,
 * album, year and shoutcast left blank, then marks the info as showing and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio194839 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio194839 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
			Radio194839.access$5200(radio);
		
		Radio194839.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio194839.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
