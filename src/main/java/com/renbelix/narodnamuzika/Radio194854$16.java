/*
 * Track-info callback that closes one dialog, fills the radio screen's track-info fields from the
 * item and the looked-up info, restarts the shoutcast getter and opens another dialog.
 */
package com.renbelix.narodnamuzika;

/**
 * Listener for track info.
 * Removes the pending dialog and opens the track info dialog.
 */
final class Radio194854$16 implements TrackInfoCallback {
    final Radio194854 radio;
    final AudioItem item;

    Radio194854$16(Radio194854 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio194854.clearShoutcastMessages(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of leaving values from an earlier
        // track.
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
        // The getter is stopped before it is started again, with showingTrackInfo set in between.
        Radio194854.stopShoutcastGetter(radio);
        radio.showingTrackInfo = true;
        Radio194854.startShoutcastGetter(radio);
        radio.showDialog(2);
    }
}
