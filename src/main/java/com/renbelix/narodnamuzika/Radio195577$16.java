package com.renbelix.narodnamuzika;

/**
 * Fills the outer activity's track-info fields from a lookup result plus the audio item, then
 * shows the track-info dialog.
 */
final class Radio195577$16 implements TrackInfoCallback
{
	final Radio195577 outer;
	final AudioItem item;



	Radio195577$16(Radio195577 outerIn, AudioItem itemIn)
	{
		outer = outerIn;
		item = itemIn;
	}

	/**
	 * Called by the track-info lookup system when the track info is ready for display.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
		outer.removeDialog(3);
		outer.clearTrackInfo();

		// Store the title from the audio item.
		outer.trackInfoTitle = item.title;

		// A null result leaves artist, album and year as empty strings, never null.
		if (trackInfo != null)
		{
			// Store artist, album, and year data from the track-info source.
	        outer.trackInfoArtist = trackInfo.artist;
	        outer.trackInfoAlbum = trackInfo.album;
	        outer.trackInfoYear = trackInfo.year;
		}
		else
		{
	        outer.trackInfoArtist = "";
	        outer.trackInfoAlbum = "";
	        outer.trackInfoYear = "";
		}

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The fields must be set before this refresh, or the view would show the previous track's
        // values.
        outer.refreshTrackInfoView();

        outer.showingTrackInfo = true;

		outer.hideTrackInfo();

		outer.showDialog(2);
	}

}
