/*
 * When track info arrives, fills the Radio195552 track-info fields from the audio item and the
 * returned info, then shows dialog 2 in place of dialog 3.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
    final Radio195552 radio;
    final AudioItem audioItem;
    
    TrackInfoLoadCallback(final Radio195552 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.initDialog();
        this.radio.trackInfoTitle = this.audioItem.title;
        // A null result still shows the dialog, with artist, album and year set blank so that
        // earlier values are not kept.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.setTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.hideProgress();
        this.radio.showDialog(2);
    }
}
