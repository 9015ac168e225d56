/*
 * Shows the Radio195537 track-info dialog for an AudioItem with only its title and description,
 * leaving artist, album, year and shoutcast empty, after closing dialog 3.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDialogRunnable implements Runnable
{
    final Radio195537 outer;
    final AudioItem item;

    TrackInfoDialogRunnable(Radio195537 _outer, AudioItem _item)
    {
	outer = _outer;
	item = _item;
    }

    @Override
    public final void run()
    {
	outer.removeDialog(3);

	outer.clearTrackInfo();

	outer.prepareTrackInfoDialog();

	outer.infoTitle = item.title;
	outer.infoArtist = "";
	outer.infoAlbum = "";
	outer.infoYear = "";
	outer.infoShoutcast = "";
	outer.infoDescription = item.description;

	// The views are refreshed from the fields just set, before dialog 2 is shown.
	outer.refreshTrackInfoViews();
	outer.showingTrackInfo = true;
	outer.showDialog(2);
    }
}
