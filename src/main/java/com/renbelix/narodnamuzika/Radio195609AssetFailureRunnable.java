package com.renbelix.narodnamuzika;

final class  Radio195609AssetFailureRunnable implements Runnable
{
	final Radio195609 this$0;
	final AudioItem val$a;

	 Radio195609AssetFailureRunnable(Radio195609 this$0, AudioItem audioitem)
	{

		this.this$0 = this$0;
		
		val$a = audioitem;
		
	}

	@Override
	public final void run()
	{
	    // Fallback that shows the same dialog with only the item's title and description. Unlike
	    // the callback path, the buttons are refreshed before the fields are set.
	    this$0.removeDialog(3);
	    this$0.pendingTask = null;
	    this$0.pendingItem = null;
	    this$0.trackInfoTitle = val$a.title;
	    this$0.trackInfoArtist = "";
	    this$0.trackInfoAlbum = "";
	    this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = val$a.description;
	    this$0.trackInfoScrollY = 0;
	    this$0.showingTrackInfo = true;
	    this$0.showDialog(2);
	}
}
