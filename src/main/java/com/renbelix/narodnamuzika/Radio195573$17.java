/*
 * Shows the track-info dialog for the captured AudioItem without any metadata. Title and
 * description come from the item, every other field is cleared, and the loading state is dismissed
 * before the dialog opens.
 */
package com.renbelix.narodnamuzika;

final class Radio195573$17 implements Runnable {

    final private Radio195573 radio;
    final private AudioItem  item;

    Radio195573$17(Radio195573 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);

        radio.refreshTrackInfoViews();
        radio.dismissLoadingState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist    = "";
        radio.trackInfoAlbum     = "";
        radio.trackInfoYear      = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // display track info dialog
        radio.prepareInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
