/*
 * Handles the result of a track info lookup: it removes dialog 3, stops the refresh spinner,
 * copies the item's title and description and the track's artist, album and year into Radio195615,
 * refreshes the views, and replaces any info popup with dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    
    final Radio195615 radio;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Radio195615 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo track){
        
        radio.removeDialog(3);
        
        // stop refresh spinner
        radio.stopRefreshSpin();
        
        radio.trackTitle = item.title;
        // A null track blanks all three fields so values from an earlier track are not shown.
        if (track != null) {
            radio.trackArtist = track.artist;
            radio.trackAlbum = track.album;
            radio.trackYear = track.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // The Shoutcast field is cleared on every call.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        
        // update loaded info views
        radio.updateTrackViews();
        
        radio.showingTrackInfo = true;
        
        // dismiss track info popup if it's present
        radio.dismissTrackInfo();
        // display track info dialog
        radio.showDialog(2);
    }
}
