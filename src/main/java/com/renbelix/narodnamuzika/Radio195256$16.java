package com.renbelix.narodnamuzika;

final class Radio195256$16 implements TrackInfoCallback {
 	final AudioItem item;
    final Radio195256 radio;

    Radio195256$16(Radio195256 radio195256, AudioItem audioitem) {
        radio = radio195256;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.cleanupTrackInfo();
        radio.trackInfoTitle = item.title;
        // Without lookup data, the artist, album and year are set to empty strings, so values from
        // an earlier track never remain.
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
        radio.updateTrackInfo();
        // Set before showDialog(2).
        radio.showingTrackInfo = true;
        radio.resetTrackInfoDialog();
        radio.showDialog(2);
    }
}
