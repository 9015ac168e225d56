/*
 * Runnable that shows the track-info dialog for one item without looked-up data: it removes dialog
 * 3, takes title and description from the item, sets artist, album, year and shoutcast to empty
 * strings, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195535$17
        implements Runnable
{
    final Radio195535 radio;
    final AudioItem item;
    
    Radio195535$17(Radio195535 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        
        Radio195535.access$5200(radio);
        
        Radio195535.access$5400(radio);
        
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        
        Radio195535.access$5000(radio);
        
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
