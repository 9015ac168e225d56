/*
 * Shows track info for a captured AudioItem without lookup data: title and description come from
 * the item, every other field is emptied, then the views refresh and dialog 2 is shown.
 */
package com.renbelix.narodnamuzika;

final class Radio194863$17 implements Runnable
{

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.startRefreshAnimation();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Radio194863 this$0;
	final AudioItem val$item;

	Radio194863$17(final Radio194863 radio194863, final AudioItem audioitem) {
		this$0 = radio194863;
		val$item = audioitem;
	}
}
