/*
 * Fills the radio's track-info fields when info for one item arrives: title and description come
 * from the item, artist, album and year from the info, and the shoutcast text is cleared. It then
 * rebuilds the list items, refreshes the track info and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio195260 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio195260 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearSavedTrackInfo();

        radio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year blank.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.createPlaylistListViewItems();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfo();
        radio.showDialog(2);
    }
}
