/*
 * When track info arrives, closes dialog 3, fills the radio's track-info fields from the item and
 * the result, refreshes the views and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194744$16 implements TrackInfoCallback
{
	final Radio194744 radio;
	final AudioItem item;

	Radio194744$16(Radio194744 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		radio.removeDialog(3);

		radio.hideTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so that values from an earlier track are not
		// shown.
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
		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
