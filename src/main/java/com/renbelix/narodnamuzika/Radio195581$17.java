/*
 * Runnable tied to one AudioItem that opens dialog 2 with only the item's own title and
 * description, blanking the artist, album, year and shoutcast fields.
 */
package com.renbelix.narodnamuzika;

final class Radio195581$17
	implements Runnable
{
	final Radio195581	outer;
	final AudioItem		item;
	
	Radio195581$17(Radio195581 radio195581, AudioItem audioItem)
	{
		outer = radio195581;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.maybeCancelTrackInfoDownload();
		outer.removePendingDialogMessages();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The derived strings are rebuilt after every field is set and before the dialog opens.
		outer.updateTrackInfoStrings();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		return;
	}
}
