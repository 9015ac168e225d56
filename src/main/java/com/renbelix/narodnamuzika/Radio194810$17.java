/*
 * Fills the activity's track-info fields from the AudioItem alone, with artist, album, year and
 * the shoutcast field left empty, then shows the track-info dialog.
 */
package com.renbelix.narodnamuzika;

final class Radio194810$17 implements Runnable
{
	final Radio194810 this$0;
	final AudioItem val$item;

	Radio194810$17(Radio194810 radio194810, AudioItem audioitem)
	{
		this.this$0 = radio194810;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio194810.access$5200(this$0);
		Radio194810.access$5400(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		// The title and description come from the item; every other field is cleared.
		this$0.trackInfoDescription = val$item.description;
		Radio194810.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
