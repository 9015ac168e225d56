/*
 * Fills the Radio195552 track-info fields from the audio item's title and description only,
 * blanking artist, album, year and shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio195552 radio;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(final Radio195552 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.initDialog();
        this.radio.hideProgress();
        this.radio.trackInfoTitle = this.audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        // setTrackInfo runs after all six fields are assigned, so it reads the new values.
        this.radio.setTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
