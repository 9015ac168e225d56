/*
 * Closes dialog 3, cancels the download and shows dialog 2 with only the item's title and
 * description, with every other field blank.
 */
package com.renbelix.narodnamuzika;

/**
 * Show basic/unknown track info when track information isn't available.
 *
 */
final class ShowTrackInfoRunnable implements Runnable {
    final private Radio194842 radio;
    final private AudioItem item;

    ShowTrackInfoRunnable(Radio194842 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio194842.cancelTrackInfoDownload(radio);
        Radio194842.prepareTrackInfoDialog(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // The dialog was prepared before the fields were set, so this call is what puts the new
        // values into the views.
        Radio194842.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
