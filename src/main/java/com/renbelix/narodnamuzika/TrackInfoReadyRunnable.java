/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and shoutcast left blank.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoReadyRunnable implements Runnable
{
	final Radio194802 radio;
	final AudioItem item;
	
	TrackInfoReadyRunnable(Radio194802 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio194802.clearTrackInfoState(radio);

		// Unlike TrackInfoLoadedCallback, this prepares the dialog before the fields are set and
		// the views are updated.
		Radio194802.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;															
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio194802.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
