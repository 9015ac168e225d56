/*
 * Replaces dialog 3 with dialog 2 for one item, taking artist, album and year from the callback
 * result, or blanking them when it is null.
 */
package com.renbelix.narodnamuzika;

final class Radio195619$16 implements TrackInfoCallback {
    final Radio195619 activity;
    final AudioItem item;

    Radio195619$16(Radio195619 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        // Title and description always come from the item, never from trackInfo, and are set after
        // resetTrackInfoState so they take effect.
        activity.trackInfoTitle = this.item.title;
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
        activity.trackInfoDescription = this.item.description;
        // Labels are refreshed before showDialog so the dialog opens with these values.
        activity.updateTrackInfoLabels();
        activity.trackInfoShowing = true;
        activity.stopTrackInfoLoading();
        activity.showDialog(2);
    }
}
