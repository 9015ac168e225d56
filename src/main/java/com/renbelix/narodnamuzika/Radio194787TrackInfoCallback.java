/*
 * Fills the owner's track info fields from a received TrackInfo and opens dialog 2, always taking
 * title and description from the item. A null trackInfo blanks artist, album and year instead of
 * failing, and shoutcast is always blank. The text is refreshed before the old track info dialog
 * is removed and the new one is shown.
 */
package com.renbelix.narodnamuzika;

final class Radio194787TrackInfoCallback implements TrackInfoCallback
{
	final Radio194787 owner;
	final AudioItem item;

	Radio194787TrackInfoCallback(Radio194787 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.dismissTrackInfoProgress();
		owner.trackInfoTitle = this.item.title; // use the item's title, not
												// the track info's.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.removeTrackInfoDialog();
		owner.showDialog(2);
	}

}
