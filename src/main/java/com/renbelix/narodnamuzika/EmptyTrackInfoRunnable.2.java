/*
 * Runnable that shows dialog 2 for an item that has no fetched track details. It closes dialog 3,
 * fills the radio's track-info fields from the item's title and description, and blanks the other
 * fields.
 */
package com.renbelix.narodnamuzika;

final class EmptyTrackInfoRunnable implements Runnable {

    final Radio194871 radio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio194871 radioArg, AudioItem itemArg) {
        radio = radioArg;
        item = itemArg;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Radio194871.clearTrackInfo(radio);

        Radio194871.prepareTrackInfoDialog(radio);

        // Only the title and description come from the item; the four fields set next are cleared
        // so that no values from an earlier track stay on screen.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // The views are refreshed only after every field is assigned, so they read this item's
        // values.
        Radio194871.updateTrackInfoViews(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
