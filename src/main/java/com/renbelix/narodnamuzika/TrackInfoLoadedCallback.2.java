/*
 * Closes the loading dialog, fills the track info fields from the item and any fetched track info,
 * then shows the track info dialog.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Radio194789 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Radio194789 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.radio.removeDialog(3); //loading dialog
		this.radio.stopTrackInfoProgress();
		
		this.radio.infoTitle = this.item.title;
		// A null trackInfo sets artist, album and year to empty strings instead of keeping the
		// previous track's values.
		if (trackInfo != null)
		{
			this.radio.infoArtist = trackInfo.artist;
			this.radio.infoAlbum = trackInfo.album;
			this.radio.infoYear = trackInfo.year;
		}
		else
		{
			this.radio.infoArtist = "";
			this.radio.infoAlbum = "";
			this.radio.infoYear = "";
		}
		// Shoutcast info is always blank on this path.
		this.radio.infoShoutcast = "";
		this.radio.infoDescription = this.item.description;
		this.radio.updateTrackInfoFields();
		this.radio.showingTrackInfo = true;
		this.radio.refreshTrackInfoDialog();
		this.radio.showDialog(2); //track info dialog
	}
}
