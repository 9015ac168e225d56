/*
 * A Runnable that removes dialog 3 and shows dialog 2 for one audio item with only its title and
 * description, blanking artist, album, year and shoutcast.
 */
package com.renbelix.narodnamuzika;

final class Radio195570$17 implements Runnable {
    final Radio195570 radio;
    final AudioItem item;

    Radio195570$17(Radio195570 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Radio195570.clearTrackInfo(radio);
        // Unlike the TrackInfoCallback path, the dialog is prepared before the fields are filled.
        Radio195570.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio195570.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
