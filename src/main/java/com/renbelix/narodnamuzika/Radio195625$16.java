/*
 * Fills the radio's track-info fields once lookup finishes, then caches them and swaps dialog 3
 * for dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195625$16
	implements TrackInfoCallback
{
	final Radio195625 radio;
	final AudioItem track;
	
	Radio195625$16(Radio195625 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.removeFromTrackInfoDialog();
		radio.trackInfoTitle = track.title;
		
		// A null result still opens the dialog, with empty strings rather than nulls for artist,
		// album and year.
		if (trackInfo != null)
		{
			radio.trackInfoArtist      = trackInfo.artist;
			radio.trackInfoAlbum       = trackInfo.album;
			radio.trackInfoYear        = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		// The shoutcast field is always blanked here.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.cacheTrackInfo();
		radio.showingTrackInfo = true;
		radio.setTrackInfoLayout();
		radio.showDialog(2);
	}
}
