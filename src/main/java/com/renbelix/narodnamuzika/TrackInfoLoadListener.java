package com.renbelix.narodnamuzika;

final class TrackInfoLoadListener implements TrackInfoCallback
{
	final Radio194741 radio;
	final AudioItem item;
	TrackInfoLoadListener(Radio194741 r, AudioItem ai) { radio = r; item = ai; }
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.updateUI();
		radio.trackTitle = item.title;
		// Null info clears artist, album and year, so values from the previous track are not
		// shown.
		if(trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackImageUrl = "";
		radio.trackDescription = item.description;
		radio.updateTrackInfo();
		// Set after updateTrackInfo and before the dialog state is updated and dialog 2 is shown.
		radio.trackInfoAvailable = true;
		radio.updateTrackInfoDialogState();
		radio.showDialog(2);
	}
}
