/*
 * Fills the Radio195258 track-info fields for one AudioItem when details arrive, then replaces
 * dialog 3 with dialog 2. Title and description come from the item, and artist, album and year
 * come from details, or are blanked when details is null. The text is updated before
 * resetTrackInfoState runs.
 */
package com.renbelix.narodnamuzika;

final class Radio195258$16
 implements TrackDetailsListener
{
	final Radio195258 radio;
	final AudioItem item;
	
    Radio195258$16(Radio195258 radio, AudioItem audioitem)
    {
    	this.radio = radio;
    	item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
    	radio.removeDialog(3);
    	radio.hideTrackInfo();
    	radio.trackInfoTitle = item.title;
    	if (details != null)
    	{
    		radio.trackInfoArtist = details.artist;
    		radio.trackInfoAlbum = details.album;
    		radio.trackInfoYear = details.year;
    	} else
    	{
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    	}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.updateTrackInfoText();
    	radio.showingTrackInfo = true;
    	radio.resetTrackInfoState();
        radio.showDialog(2);
    }
}
