/*
 * Fills the Radio195573 track-info fields when metadata arrives and then shows the info dialog.
 * Title and description always come from the captured AudioItem, while artist, album and year come
 * from the metadata, or become empty strings when it is null. The shoutcast field is always
 * cleared.
 */
package com.renbelix.narodnamuzika;

final class Radio195573$16 implements TrackInfoCallback {

    final private Radio195573 radio;
    final private AudioItem  item;

    Radio195573$16(Radio195573 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetaLoaded(TrackInfo info) {

        radio.removeDialog(3);

        radio.refreshTrackInfoViews();
        radio.trackInfoTitle = item.title;

        if (info != null) {
            radio.trackInfoArtist    = info.artist;
            radio.trackInfoAlbum     = info.album;
            radio.trackInfoYear      = info.year;
        } else {
            radio.trackInfoArtist    = "";
            radio.trackInfoAlbum     = "";
            radio.trackInfoYear      = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Called only after every field has been assigned, so the dialog is prepared from this
        // item's values.
        radio.prepareInfoDialog();

        // display track info dialog
        radio.showingTrackInfo = true;
        radio.dismissLoadingState();
        radio.showDialog(2);
    }

}
