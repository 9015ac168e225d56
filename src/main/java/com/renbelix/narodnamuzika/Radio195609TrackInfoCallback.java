/*
 * Tag callback for one Radio195609 item: it closes dialog 3, clears pendingTask, rewrites every
 * shared track info field and pendingItem, then opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class  Radio195609TrackInfoCallback implements TrackInfoCallback
{

	final Radio195609 activity;
	final AudioItem item;

	 Radio195609TrackInfoCallback(Radio195609 activity, AudioItem item)
	{

		this.activity = activity;
		
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		// pendingTask is dropped at once, while pendingItem stays set until just before
		// showDialog(2).
		activity.pendingTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the item's title and description and blank
		// artist, album and year.
		if(trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
        // The Shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// trackInfoScrollY is reset to 0 for every item, like the other fields.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
