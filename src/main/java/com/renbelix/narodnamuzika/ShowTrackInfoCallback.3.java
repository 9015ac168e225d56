/*
 * Fills the activity's track-info fields from a TrackInfo result and replaces dialog 3 with dialog
 * 2; a null result gives a blank artist, album and year.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    private final Radio194842 radio;
    private final AudioItem item;

    ShowTrackInfoCallback(Radio194842 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

        Radio194842.cancelTrackInfoDownload(radio);

        radio.trackInfoTitle = item.title;

        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is cleared on every call, with or without a result.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio194842.updateTrackInfoViews(radio);

        radio.showingTrackInfo = true;
        // Called after the fields and views are updated, unlike ShowTrackInfoRunnable, which
        // prepares the dialog first.
        Radio194842.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
