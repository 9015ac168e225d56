/*
 * Fallback for Radio195528 when no tags can be read: dialog 3 gives way to dialog 2, whose shared
 * fields are rewritten from the item alone.
 */
package com.renbelix.narodnamuzika;

/**
 * Posted by Radio195528 when an asset cannot be opened: shows dialog 2 with only the item's title
 * and description.
 */
final class Radio195528TrackInfoRetry implements Runnable
{
	final Radio195528 radio;
	final AudioItem item;

	Radio195528TrackInfoRetry(Radio195528 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so no earlier track's values remain.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
