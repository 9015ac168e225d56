/*
 * Callback that fills the activity's track-info fields for one audio item, removes dialog 3 and
 * shows dialog 2. Title and description come from the audio item; artist, album and year come from
 * the result.
 */
package com.renbelix.narodnamuzika;

final class Radio194790$16 implements TrackInfoCallback {
    final Radio194790 activity;
    final AudioItem audioItem;

    Radio194790$16(Radio194790 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Radio194790.clearTrackInfo(activity);
        activity.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Radio194790.bindTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // The fields are bound and showingTrackInfo is set before the dialog is prepared and
        // shown.
        Radio194790.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
