/*
 * Fallback for Radio195609 when tags cannot be read: it closes dialog 3, drops pendingTask and
 * pendingItem, rewrites every shared track info field from the item alone, then opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class  Radio195609AssetFailureRunnable implements Runnable
{
	final Radio195609 activity;
	final AudioItem item;

	 Radio195609AssetFailureRunnable(Radio195609 activity, AudioItem item)
	{

		this.activity = activity;
		
		this.item = item;
		
	}

	@Override
	public final void run()
	{
	    // Fallback that shows the same dialog with only the item's title and description. Unlike
	    // the callback path, pendingItem is cleared before the fields are set.
	    activity.removeDialog(3);
	    activity.pendingTask = null;
	    activity.pendingItem = null;
	    activity.trackInfoTitle = item.title;
	    // Blanked so no earlier track's artist, album, year or shoutcast remain.
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.trackInfoScrollY = 0;
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
	}
}
