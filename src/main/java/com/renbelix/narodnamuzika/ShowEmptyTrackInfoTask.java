package com.renbelix.narodnamuzika;

final class ShowEmptyTrackInfoTask implements Runnable {
    final Radio194870 radio;
    final AudioItem item;

    ShowEmptyTrackInfoTask(Radio194870 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    // Shows only the item's own title and description, the other fields stay blank

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.freeStorageTrackInfoStrings();
        // Here StreamInfo is disposed before the fields are filled, unlike in
        // TrackInfoReadyCallback.
        radio.disposeStreamInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Pruning must happen before showDialog(2) reads the fields.
        radio.removeTrackInfoBlankEntries();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
