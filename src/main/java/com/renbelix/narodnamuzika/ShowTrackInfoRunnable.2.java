/*
 * Closes the loading dialog and shows the track info dialog for one audio item, filling its fields
 * only from the item's title and description.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio194789 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Radio194789 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3); //loading dialog
		this.radio.stopTrackInfoProgress();
		this.radio.refreshTrackInfoDialog();
		
		this.radio.infoTitle = this.item.title;
		// Artist, album, year and Shoutcast are blanked so values from an earlier track are not
		// shown.
		this.radio.infoArtist = "";
		this.radio.infoAlbum = "";
		this.radio.infoYear = "";
		this.radio.infoShoutcast = "";
		this.radio.infoDescription = this.item.description;
		this.radio.updateTrackInfoFields();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2); //track info dialog
	}
}
