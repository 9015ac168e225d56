package com.renbelix.narodnamuzika;

final class  Radio195609$17 implements Runnable
{
	final Radio195609 this$0;
	final AudioItem val$a;

	 Radio195609$17(Radio195609 this$0, AudioItem audioitem)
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
	    Radio195609.hideTrackInfoProgress(this$0);
	    Radio195609.refreshTrackInfoButtons(this$0);
	    this$0.trackInfoTitle = val$a.title;
	    this$0.trackInfoArtist = "";
	    this$0.trackInfoAlbum = "";
	    this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = val$a.description;
	    Radio195609.updateTrackInfoViews(this$0);
	    this$0.showingTrackInfo = true;
	    this$0.showDialog(2);
	}
}
