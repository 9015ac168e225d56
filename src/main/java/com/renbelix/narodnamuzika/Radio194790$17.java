/*
 * Runnable that shows the track-info dialog for one audio item with only its title and description
 * filled in; the other fields are blanked.
 */
package com.renbelix.narodnamuzika;

final class Radio194790$17 implements Runnable {
    final Radio194790 activity;
    final AudioItem audioItem;

    Radio194790$17(Radio194790 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Radio194790.clearTrackInfo(activity);
        // Unlike the callback in Radio194790$16, prepareTrackInfoDialog runs here before the
        // fields are filled and bound.
        Radio194790.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Radio194790.bindTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
