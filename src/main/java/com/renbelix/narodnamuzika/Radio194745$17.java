/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem with only its title and
 * description. Artist, album, year and Shoutcast are set to empty strings after resetTrackInfo.
 */
package com.renbelix.narodnamuzika;

final class Radio194745$17 implements Runnable {

    final Radio194745 radio;

    final AudioItem item;

    Radio194745$17(Radio194745 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.updateTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
