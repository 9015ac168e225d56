/*
 * Callback that fills the track-info fields of one Radio194745 for one AudioItem, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from trackInfo, or are set to empty strings when it is null, and the Shoutcast field
 * is always cleared.
 */
package com.renbelix.narodnamuzika;

final class Radio194745$16 implements TrackInfoCallback {

    final Radio194745 radio;

    final AudioItem item;

    Radio194745$16(Radio194745 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Runs only after every field is set. showingTrackInfo is raised before the dialog is
        // updated and shown.
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoDialog();
        radio.showDialog(2);
    }

}
