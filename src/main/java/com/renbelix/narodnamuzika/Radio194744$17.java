/*
 * Closes dialog 3, then shows dialog 2 with only the item's title and description; the other
 * track-info fields are blanked.
 */
package com.renbelix.narodnamuzika;

final class Radio194744$17 implements Runnable
{
	final Radio194744 radio;
	final AudioItem item;

	Radio194744$17(Radio194744 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override public final void run()
	{
		radio.removeDialog(3);

		radio.hideTrackInfo();
		radio.prepareTrackInfoDialog();
		// Here the fields are set after prepareTrackInfoDialog, and refreshTrackInfoViews pushes
		// them to the views.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
