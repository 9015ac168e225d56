/*
 * Removes dialog 3 and shows dialog 2 with the item's title and description, leaving artist,
 * album, year and shoutcast empty. Unlike Radio194866$16, it calls access$5400 before the fields
 * are filled.
 */
package com.renbelix.narodnamuzika;

final class Radio194866$17 implements Runnable {

    @Override
    public final void run() {
    	this.radio.removeDialog(3);
    	Radio194866.access$5200(this.radio);
    	Radio194866.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio194866.access$5000(this.radio);        	
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
    
    final AudioItem item;
    final  Radio194866 radio;
    
    Radio194866$17(final  Radio194866 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
