/*
 * Track-details callback for one AudioItem that closes dialog 3, refills the Radio194881
 * track-info fields and shows the dialog.
 */
package com.renbelix.narodnamuzika;

final class Radio194881$16 implements TrackInfoCallback {

    final Radio194881 radio;
    final AudioItem item;

    Radio194881$16(Radio194881 act, AudioItem itemArg) {radio = act; item = itemArg; }

    @Override
    public final void onDetailsLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog with artist, album and year blank; title and
        // description always come from the item.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.resetPlaybackViews();
        radio.showDialog(2); //track info dialog
    }

}
