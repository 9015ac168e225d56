/*
 * Tag callback for one Radio195637 item: it closes dialog 3 and rewrites every shared track info
 * field from the item and the tags, with "" for artist, album and year when info is null, then
 * opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195637InfoCallback
	implements TrackInfoCallback
{
	/**
	 * Callback for one AudioItem that fills the track info fields and opens the dialog.
	 */
	Radio195637InfoCallback(Radio195637 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);

		// Clears earlier values first so nothing from a previous track survives.
		radio.trackInfoScrollY = 0;

		radio.trackInfoTitle = item.title;

		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			// no track info available
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}

	/**
	 * Set once by the constructor; declared after the methods but usable anywhere in the class.
	 */
	final Radio195637 radio;
	final AudioItem item;
}
