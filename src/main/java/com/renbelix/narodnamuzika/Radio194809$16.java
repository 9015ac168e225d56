/*
 * Callback that removes dialog 3, rebuilds the track-info fields of its Radio194809 from the held
 * AudioItem and the received TrackInfo, updates the views, saves the fields and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194809$16 implements TrackInfoCallback
{
	final Radio194809 this$0;
	final AudioItem val$a;

	Radio194809$16(Radio194809 radio194809, AudioItem audioitem)
	{
		this$0 = radio194809;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$a.title;
		// A null TrackInfo still leads to the dialog, with artist, album and year set to empty
		// strings.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.saveTrackInfo();
		this$0.showDialog(2);
	}
}
