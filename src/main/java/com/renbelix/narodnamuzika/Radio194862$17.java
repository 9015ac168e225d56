/*
 * Shows the track-info dialog for an item without looked-up details: title and description come
 * from the item, and artist, album, year and shoutcast are blanked. Here prepareTrackInfoDialog
 * runs before these fields are set.
 */
package com.renbelix.narodnamuzika;

final class Radio194862$17 implements Runnable {

    final Radio194862 activity;
    final AudioItem item;

    Radio194862$17(Radio194862 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.updateFavoriteMenuItems();
        activity.prepareTrackInfoDialog();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoArtwork();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
