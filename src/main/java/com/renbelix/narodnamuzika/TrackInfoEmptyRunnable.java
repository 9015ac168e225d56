/*
 * Shows the track-info dialog for an item using only its own title and description, with artist,
 * album, year and shoutcast fields set to empty strings.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoEmptyRunnable implements Runnable
{
	final Radio195571 radio;
	final AudioItem item;
	
	TrackInfoEmptyRunnable(Radio195571 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are not open together.
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.updateTrackInfoViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog appears.
        radio.showDialog(2);
    }
}
