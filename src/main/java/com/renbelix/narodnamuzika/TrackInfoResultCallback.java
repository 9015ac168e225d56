/*
 * Turns a TrackInfo lookup result into the Radio195571 track-info fields and opens dialog 2, using
 * the item's title and description with the result's artist, album and year.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoResultCallback implements TrackInfoCallback
{
	final Radio195571 radio;
    final AudioItem item;
    
	TrackInfoResultCallback(Radio195571 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings instead of null.
        if(result != null)
        {
        	radio.trackInfoArtist = result.artist;
        	radio.trackInfoAlbum = result.album;
        	radio.trackInfoYear = result.year;
        }
        else
        {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        // Views are refreshed after all fields are assigned, so they show the new values.
        radio.updateTrackInfoViews();
        radio.showDialog(2);
    }
}
