/*
 * Track info callback for one Radio195256 item. It overwrites every shown field, taking artist,
 * album and year from the result and title and description from the item, then replaces dialog 3
 * with dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195256TrackInfoListener implements TrackInfoCallback {
 	/**
 	 * Both fields are set once in the constructor; the item fixes which track the dialog
 	 * describes, even if the lookup ends late.
 	 */
 	final AudioItem item;
    final Radio195256 radio;

    Radio195256TrackInfoListener(Radio195256 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        // Reset for each new item.
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        // Without lookup data, the artist, album and year are set to empty strings, so values from
        // an earlier track never remain.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared on every call; this path has no value for it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Set before showDialog(2).
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
