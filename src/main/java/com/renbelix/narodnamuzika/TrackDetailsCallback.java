/*
 * Receives fetched track details for one AudioItem, fills the track-info fields of Radio195537
 * from them and the item, then closes dialog 3 and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackDetailsCallback implements TrackInfoCallback
{
    final Radio195537 outer;
    final AudioItem item;

    TrackDetailsCallback(Radio195537 _outer, AudioItem _item)
    {
	outer = _outer;
	item = _item;
    }

    @Override
    public final void onTrackDetails(TrackInfo info)
    {
	outer.removeDialog(3);

	outer.clearTrackInfo();

	outer.infoTitle = item.title;

	// With no details, artist, album and year are blanked, so the dialog shows only the item's
	// title and description.
	if (info != null)
	{
	    outer.infoArtist = info.artist;
	    outer.infoAlbum = info.album;
	    outer.infoYear = info.year;
	}
	else
	{
	    outer.infoArtist = "";
	    outer.infoAlbum = "";
	    outer.infoYear = "";
	}

	outer.infoShoutcast = "";
	outer.infoDescription = item.description;

	outer.refreshTrackInfoViews();
	// The flag is set before the dialog is prepared and shown.
	outer.showingTrackInfo = true;
	outer.prepareTrackInfoDialog();
	outer.showDialog(2);
    }
}
