/*
 * Opens the track-info dialog without lookup data: it keeps the track's title and description,
 * blanks the other fields, caches them, and swaps dialog 3 for dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195625$17
	implements Runnable
{
	final Radio195625 radio;
	final AudioItem track;
	
	Radio195625$17(Radio195625 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}
	
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.removeFromTrackInfoDialog();
		radio.setTrackInfoLayout();
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.cacheTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
