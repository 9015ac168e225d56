/*
 * Handles loaded track info for one audio item: it closes dialog 3, fills the radio's track-info
 * fields from the result and the item, then opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194812$16 implements TrackInfoCallback {
    final Radio194812 radio;
    final AudioItem item;

    Radio194812$16(Radio194812 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio194812.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year instead of
        // values left from an earlier track.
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
        Radio194812.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio194812.access$5400(radio);
        radio.showDialog(2);
    }
}
