/*
 * Callback that, once track info arrives, closes dialog 3 and the progress indicators and fills
 * the radio's track-info fields from the item and the result, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195532$16 implements TrackInfoCallback {

    public final void onInfoLoaded(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.hideProgressDialog();
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.hideDownloadProgress();
        radio.showingTrackInfo = true;
        radio.setNoMute();
        radio.showDialog(2);
    }

    Radio195532$16(Radio195532 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    final Radio195532 radio;
    final AudioItem item;
}
