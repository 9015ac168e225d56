/*
 * Track-info callback for one AudioItem that removes dialog 3 and any open track info, then fills
 * the radio's track-info fields from the item and result. It applies them with setTrackInfoValues,
 * marks the info as shown, enables the track menu items and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

/*package*/final class Radio195540$16 implements TrackInfoCallback
{
	final Radio195540	radio;
	final AudioItem		item;

	Radio195540$16(Radio195540 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoResult(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.closeTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoValues();
		radio.showingTrackInfo = true;
		radio.enableTrackMenuItems();
		radio.showDialog(2);
	}
}
