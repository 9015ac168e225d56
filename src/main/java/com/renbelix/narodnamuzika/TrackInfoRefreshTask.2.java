package com.renbelix.narodnamuzika;

final class TrackInfoRefreshTask implements Runnable {
    
    final Radio195615 radio;
    final AudioItem item;
    
    TrackInfoRefreshTask(Radio195615 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        
        // Dialog 3 is removed first, as in the loaded path.
        radio.removeDialog(3);
        
        // stop refresh spinner 
        radio.stopRefreshSpin();
        
        // dismiss track info popup if it's present
        radio.dismissTrackInfo();
        
        // show track title and description only
        radio.trackTitle = item.title;
        // Only title and description come from the item. The other fields are cleared so an
        // earlier track's values do not show.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        
        // update loaded info views
        radio.updateTrackViews();
        
        // The flag is set before dialog 2 is shown.
        radio.showingTrackInfo = true;
        
        // display track info dialog
        radio.showDialog(2);
    }
}
