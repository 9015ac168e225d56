/*
 * Fills the radio's track info fields from the AudioItem and the loaded TrackInfo, then removes
 * dialog 3 and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194866$16 implements TrackInfoCallback {

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
    	this.radio.removeDialog(3);
    	Radio194866.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo still leads to dialog 2, with empty artist, album and year.
        if (info != null) {
        	this.radio.trackInfoArtist = info.artist;
        	this.radio.trackInfoAlbum = info.album;
        	this.radio.trackInfoYear = info.year;
        } else {
        	this.radio.trackInfoArtist = "";
        	this.radio.trackInfoAlbum = "";
        	this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio194866.access$5000(this.radio);
            
        // All fields are set before showDialog(2) is called.
        this.radio.showingTrackInfo = true;
        Radio194866.access$5400(this.radio);
        this.radio.showDialog(2);
    }

    final AudioItem item;
    final  Radio194866 radio;

    Radio194866$16(final  Radio194866 radio1, final AudioItem item) {
        this.radio = radio1;
        this.item = item;
    }
}
