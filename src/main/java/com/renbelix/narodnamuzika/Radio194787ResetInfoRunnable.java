/*
 * Shows the track info dialog for an item without downloaded details: it closes the progress
 * dialogs, takes title and description from the item, blanks artist, album, year and shoutcast,
 * and refreshes the text before showDialog(2), so the dialog opens with the new values.
 */
package com.renbelix.narodnamuzika;

final class Radio194787ResetInfoRunnable implements Runnable
{
	final Radio194787 owner;
	final AudioItem item;

	Radio194787ResetInfoRunnable(Radio194787 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.dismissTrackInfoProgress();
		this.owner.removeTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title; // use the item's title, not the track info's.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoText();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
