/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the AudioItem's title and
 * description, the other fields blank. Unlike Radio194809$16, it calls saveTrackInfo straight
 * after resetTrackInfo, before the new values are set.
 */
package com.renbelix.narodnamuzika;

final class Radio194809$17 implements Runnable
{
	final Radio194809 this$0;
	final AudioItem val$a;

	Radio194809$17(Radio194809 radio194809, AudioItem audioitem)
	{
		this$0 = radio194809;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.saveTrackInfo();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
