package com.renbelix.narodnamuzika;

final class  Radio195609TrackInfoCallback implements TrackInfoCallback
{

	final Radio195609 this$0;
	final AudioItem val$a;

	 Radio195609TrackInfoCallback(Radio195609 this$0, AudioItem audioitem)
	{

		this.this$0 = this$0;
		
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.trackInfoTitle = val$a.title;
		// A null result still shows the dialog, with the item's title and description and blank
		// artist, album and year.
		if(trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
