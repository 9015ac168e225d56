/*
 * Shows fetched track information for one AudioItem on the Radio195541 screen: it removes dialog
 * 3, fills the radio's track-info fields from the item and the received TrackInfo, marks the info
 * as showing and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195541$16 implements TrackInfoCallback {
    final Radio195541 radio;
    final AudioItem item;

    Radio195541$16(Radio195541 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(TrackInfo info) {
        radio.removeDialog(3);
        Radio195541.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null TrackInfo sets artist, album and year to empty strings rather than null, while
        // title and description still come from the item.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio195541.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio195541.access$5400(radio);
        radio.showDialog(2);
    }
}
