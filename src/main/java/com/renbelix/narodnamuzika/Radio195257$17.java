package com.renbelix.narodnamuzika;

/**
 * Shows the info dialog with only the item's title and description. Here prepareTrackInfoDialog
 * runs before the fields are set.
 */
final class Radio195257$17 implements Runnable {
	final Radio195257 radio;
	final AudioItem item;

	Radio195257$17(Radio195257 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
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
