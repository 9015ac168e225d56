/*
 * Shows dialog 2 for one audio item with only its title and description, every other track info
 * field blanked, after removing dialog 3.
 */
package com.renbelix.narodnamuzika;

final class Radio195584$17 implements Runnable {
    final Radio195584 radio;
    final AudioItem item;

    Radio195584$17(Radio195584 radio195584, AudioItem audioItem) {
        this.radio = radio195584;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // Unlike the track info callback, controls are set here before the fields are filled.
        this.radio.setControlsForTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.hideTrackInfoRows();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
