/*
 * Callback tied to one AudioItem. When track info arrives it closes dialog 3, stops any pending
 * download, fills the outer track-info fields and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195581$16
	implements TrackInfoCallback
{
	final Radio195581	outer;
	final AudioItem		item;
	
	Radio195581$16(Radio195581 radio195581, AudioItem audioItem)
	{
		outer = radio195581;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.maybeCancelTrackInfoDownload();
		outer.trackInfoTitle = item.title;
		// A null result blanks the artist, album and year, so values from an earlier track are not
		// shown.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} 
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoStrings();
		outer.showingTrackInfo = true;
		outer.removePendingDialogMessages();
		outer.showDialog(2);
		return;
	}
}
