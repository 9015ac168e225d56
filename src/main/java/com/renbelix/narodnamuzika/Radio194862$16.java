/*
 * Fills the activity's track-info fields for one item, removes dialog 3 and shows dialog 2. Title
 * and description always come from the item. Artist, album and year come from the TrackInfo, or
 * are blanked when it is null, and the shoutcast field is always cleared.
 */
package com.renbelix.narodnamuzika;

final class Radio194862$16 implements TrackInfoCallback {

    final Radio194862 activity;
    final AudioItem item;

    Radio194862$16(Radio194862 radio, AudioItem item) {
        this.activity = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo i) {
        activity.removeDialog(3);

        activity.updateFavoriteMenuItems();

        activity.trackInfoTitle = item.title;

        if (i != null) {
            activity.trackInfoArtist = i.artist;
            activity.trackInfoAlbum = i.album;
            activity.trackInfoYear = i.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoArtwork();

        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
