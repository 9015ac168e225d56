package com.renbelix.narodnamuzika;

/**
 * Fills the radio's track-info fields from the item and the fetched TrackInfo, refreshes the
 * views, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	private final Radio195620 radio;
	private final AudioItem item;

	TrackInfoLoadedCallback(Radio195620 r, AudioItem i)
	{
		this.radio = r;
		this.item = i;
	}

	@Override
	public final void onTrackInfo(final TrackInfo iTrackInfo)
	{
		radio.removeDialog(3);
		radio.resetTrackInfoState();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (null == iTrackInfo)
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		else
		{
			radio.trackInfoArtist = iTrackInfo.artist;
			radio.trackInfoAlbum = iTrackInfo.album;
			radio.trackInfoYear = iTrackInfo.year;
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackDialog();
		radio.showDialog(2);
	}
}
