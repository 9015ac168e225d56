/*
 * Shows dialog 2 for one item when no track data is available: dialog 3 is removed, the artist,
 * album, year and shoutcast fields are blanked, and only the item's title and description remain.
 */
package com.renbelix.narodnamuzika;

final class Radio195619$17 implements Runnable {
    final Radio195619 activity;
    final AudioItem item;

    Radio195619$17(Radio195619 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.stopTrackInfoLoading();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.updateTrackInfoLabels();
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
