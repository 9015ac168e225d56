/*
 * Fills and shows the track-info dialog once track info arrives for one item. It removes dialog 3
 * and resets the fields, then takes title and description from the item and artist, album and year
 * from the result. The Shoutcast field is always left blank. The views are refreshed before the
 * dialog is prepared and dialog 2 is shown.
 */
package com.renbelix.narodnamuzika;

final class Radio194786TrackInfoCallback implements TrackInfoCallback {
    Radio194786TrackInfoCallback(Radio194786 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year empty instead of
        // missing.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }

    final Radio194786 outer;
    final AudioItem item;
}
