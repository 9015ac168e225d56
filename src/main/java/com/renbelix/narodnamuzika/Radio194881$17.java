/*
 * Runnable that shows the track-info dialog for one AudioItem using only its title and
 * description, with every other track-info field blank.
 */
package com.renbelix.narodnamuzika;

final class Radio194881$17 implements Runnable {

    final Radio194881 radio;
    final AudioItem item;

    Radio194881$17(Radio194881 act, AudioItem itemArg) {radio = act; item = itemArg; }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Unlike the details callback, playback views are reset here before the fields are filled.
        radio.resetPlaybackViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2); //track info dialog
    }

}
