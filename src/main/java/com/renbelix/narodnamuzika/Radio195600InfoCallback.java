package com.renbelix.narodnamuzika;

/**
 * Fills the activity's track info fields for one item from a TrackInfo, then closes dialog 3 and
 * shows dialog 2.
 */
final class Radio195600InfoCallback implements TrackInfoCallback
{
	/**
	 * the activity whose UI is to be updated
	 */
	final Radio195600
		activity;
	
	/**
	 * the {@link AudioItem} whose metadata ara
	 * to be displayed in a dialog
	 */
	final AudioItem
		item;
	
	/**
	 * constructor
	 * @param activity the activity whose UI is
	 * to be updated
	 * @param item the {@link AudioItem} whose
	 * metadata ara to be displayed in a dialog
	 */
	Radio195600InfoCallback
	(
		final Radio195600 activity,
		final AudioItem item
	)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(Radio195600.DIALOG_GETTING_TRACK_INFO);
		this.activity.startRefreshAnimation();

		/*
		 * fill in the track info, empty if none was found
		 */
		this.activity.trackInfoTitle = this.item.title;
		// Title and description always come from the item; a null trackInfo leaves artist, album
		// and year empty.
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist =
			this.activity.trackInfoAlbum = 
			this.activity.trackInfoYear = "";
		}
		
		this.activity.trackInfoShoutcast = ""; 
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		
		// The playback state is saved after the track fields are filled.
		this.activity.savePlaybackState();
		
		/*
		 * show the track info dialog
		 */
		this.activity.showDialog(Radio195600.DIALOG_TRACK_INFO);
	}
}
