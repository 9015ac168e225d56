/*
 * Track info callback for one Radio195257 item that fills the activity's track info fields and
 * then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

/**
 * Fills the track info fields from info, or blanks them when info is null. Title and description
 * always come from item.
 */
final class Radio195257TagInfoCallback implements TrackInfoCallback {
	final Radio195257 radio;
	final AudioItem item;

	Radio195257TagInfoCallback(Radio195257 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		// Reset for each new item.
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Cleared on every call; this path has no value for it.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Set before showDialog.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
