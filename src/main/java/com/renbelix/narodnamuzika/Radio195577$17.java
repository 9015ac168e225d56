package com.renbelix.narodnamuzika;

/**
 * Shows the track-info dialog using only the item's own title and description, without looking
 * anything up.
 */
final class Radio195577$17 implements Runnable
{
	final Radio195577 outer;
	final AudioItem item;



	Radio195577$17(Radio195577 outerIn, AudioItem itemIn)
	{
		outer = outerIn;
		item = itemIn;
	}

	/**
	 * Shows the track-info dialog with only the audio item's title and description.
	 */
	@Override
	public final void run()
	{
		// Same sequence as the lookup callback, except hideTrackInfo() runs before the fields are
		// filled.
		outer.removeDialog(3);
		outer.clearTrackInfo();

		outer.hideTrackInfo();

		// Store the audio item's title and description; clear the rest.
		outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoView();

        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

}
