/*
 * Fills the radio's track-info fields from the item and an optional StreamInfo, then replaces
 * dialog 3 with dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio194870 radio;
    final AudioItem item;

    TrackInfoReadyCallback(Radio194870 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onTrackInfo(final StreamInfo info2) {
        radio.removeDialog(3);
        radio.freeStorageTrackInfoStrings();
        radio.trackInfoTitle = item.title;
        // A null info still leads to the dialog, with artist, album and year set to empty strings.
        if (info2 != null) {
            radio.trackInfoArtist = info2.artist;
            radio.trackInfoAlbum = info2.album;
            radio.trackInfoYear = info2.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.removeTrackInfoBlankEntries();
        radio.showingTrackInfo = true;
        // StreamInfo is disposed only after artist, album and year have been copied from info2.
        radio.disposeStreamInfo();
        radio.showDialog(2);
    }
}
