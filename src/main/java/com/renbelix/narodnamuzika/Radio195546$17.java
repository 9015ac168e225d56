/*
 * Runnable that shows dialog 2 for one audio item using only its title and description, with
 * artist, album, year and shoutcast cleared to empty strings.
 */
package com.renbelix.narodnamuzika;

final class Radio195546$17 implements Runnable {
    final Radio195546 owner;
    final AudioItem item;

    Radio195546$17(Radio195546 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.showShoutcastText();
        // Called here before the track-info fields below are reassigned.
        owner.saveTrackInfoObjects();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
