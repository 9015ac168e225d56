/*
 * Callback that fills a Radio194839's track info fields once TrackInfo arrives, taking the title
 * and description from the AudioItem and the artist, album and year from the TrackInfo.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Radio194839 radio;
	final AudioItem item;
	
	TrackInfoDialogCallback(Radio194839 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		
		Radio194839.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year instead of copying nulls into them.
		if (trackInfo != null){
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}else{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum ="";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio194839.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio194839.access$5400(radio);
		radio.showDialog(2);
	}
}
