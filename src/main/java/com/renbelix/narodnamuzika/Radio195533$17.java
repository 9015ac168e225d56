/*
 * Shows track info for one item without looked-up details: after removing dialog 3 it sets title
 * and description from the item, blanks artist, album, year and shoutcast, and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195533$17 implements Runnable {
    final Radio195533                   radio;
	final AudioItem                     item;
    
    Radio195533$17 (Radio195533 inst, AudioItem item) {
        this.radio = inst;
		this.item = item;
    }
    
    @Override
    public final void run () {
		radio.removeDialog(3);
		radio.prepareTrackInfoLayout();
		radio.announceOnce();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.fillTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
