/*
 * Handles a TrackInfo callback for item by filling radio's track-info fields and showing dialog 2,
 * after removing dialog 3 and resetting the previous state.
 */
package com.renbelix.narodnamuzika;

final class Radio195602$16 implements com.renbelix.narodnamuzika.TrackInfoCallback {
     Radio195602$16(Radio195602 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;

        // A null TrackInfo still shows the dialog, with artist, album and year left blank; the
        // title and description always come from item.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoControls();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    final Radio195602 radio;
    final AudioItem item;
}
