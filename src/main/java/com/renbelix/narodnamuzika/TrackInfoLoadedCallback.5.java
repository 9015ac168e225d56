/*
 * Handles fetched track info for one item. It closes dialog 3 and resets the activity's track-info
 * fields. It fills title and description from the item, and artist, album and year from the
 * result. It then refreshes the views and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback 
{					
	final Radio194802 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio194802 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		                    						        		
		Radio194802.clearTrackInfoState(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if(trackInfo != null)
		{                            									
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;									                                
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}                                                    
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio194802.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio194802.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
