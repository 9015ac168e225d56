package com.renbelix.narodnamuzika;

/**
 * Default action when no track info could be fetched.
 * Removes the pending dialog and opens the track info dialog
 * without artist, album and year.
 */
final class Radio194854$17 implements Runnable {
    final Radio194854 radio;
    final AudioItem item;

    Radio194854$17(Radio194854 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    /**
     * Same fields as a null TrackInfo: only title and description are filled, the rest cleared so
     * nothing from an earlier track shows.
     */
    @Override
    public void run() {
        radio.removeDialog(3);
        Radio194854.clearShoutcastMessages(radio);
        Radio194854.startShoutcastGetter(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio194854.stopShoutcastGetter(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
