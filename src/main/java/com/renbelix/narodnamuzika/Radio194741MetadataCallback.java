/*
 * Fills the Radio194741 activity's track info fields for one item once a lookup returns, then
 * replaces dialog 3 with dialog 2 to show them. Title and description come from the item; artist,
 * album and year from the result.
 */
package com.renbelix.narodnamuzika;

final class Radio194741MetadataCallback implements TrackInfoCallback
{
	final Radio194741 radio;
	final AudioItem item;
	Radio194741MetadataCallback(Radio194741 radio, AudioItem item) { this.radio = radio; this.item = item; }
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// removeDialog drops dialog 3 entirely, so a later showDialog(3) builds it anew.
		radio.removeDialog(3);
		// Reset for each new item.
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		// Null info clears artist, album and year, so values from the previous track are not
		// shown.
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Cleared on every call; this path has no value for it.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Set before dialog 2 is shown.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
