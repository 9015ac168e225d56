/*
 * Fills the activity's track-info fields from a TrackInfo result and the AudioItem's own title and
 * description, then shows the track-info dialog.
 */
package com.renbelix.narodnamuzika;

final class Radio194810$16 implements TrackInfoCallback
{
	final Radio194810 this$0;
	final AudioItem val$item;

	Radio194810$16(Radio194810 radio194810, AudioItem audioitem)
	{
		this.this$0 = radio194810;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Radio194810.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		else
		{
			// Empty strings replace the values from any earlier track when no info came back.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio194810.access$5000(this$0);
		// Set before showDialog, so the flag is already true while the dialog is being created.
		this$0.showingTrackInfo = true;
		Radio194810.access$5400(this$0);
		this$0.showDialog(2);
	}
}
