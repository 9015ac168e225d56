/*
 * Callback that fills the radio's track-info fields for one item and shows dialog 2 after removing
 * dialog 3. Title and description always come from the item. Artist, album and year come from the
 * received info, or are empty strings when it is null, and the shoutcast field is always cleared.
 */
package com.renbelix.narodnamuzika;

final class Radio195535$16
	implements TrackInfoCallback
{
    final Radio195535 radio;
    final AudioItem item;
    
    Radio195535$16(Radio195535 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        
        Radio195535.access$5200(radio);
        
        radio.trackInfoTitle = item.title;
        if(info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        Radio195535.access$5000(radio);
        
        radio.showingTrackInfo = true;
        
        Radio195535.access$5400(radio);
        
        radio.showDialog(2);
    }
}
