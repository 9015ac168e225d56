package com.renbelix.narodnamuzika;

/**
 * Closes dialog 3 and shows dialog 2 with the item's title and description and empty artist, album
 * and year.
 */
final class Radio195600ResetRunnable implements Runnable
{
	/**
	 * the activity whose UI is to be updated
	 */
	final Radio195600
		activity;
	
	/**
	 * the {@link AudioItem} whose metadata are 
	 * being retrieved
	 */
	final AudioItem
		item;
	
	/**
	 * constructor
	 */
	Radio195600ResetRunnable
	(
		final Radio195600 activity,
		final AudioItem item
	)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(Radio195600.DIALOG_GETTING_TRACK_INFO);

		/*
		 * reset the track info
		 */
		this.activity.startRefreshAnimation();
		// Unlike Radio195600InfoCallback, this saves the playback state before the track fields
		// are set.
		this.activity.savePlaybackState();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = 
		this.activity.trackInfoAlbum = 
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		
		/*
		 * show the track info dialog with empty values
		 */
		this.activity.showDialog(Radio195600.DIALOG_TRACK_INFO);
	}
}
