/*
 * Fills the activity's track-info fields for one audio item from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2. The title and description always come from the item.
 */
package com.renbelix.narodnamuzika;

final class Radio195570$16 implements TrackInfoCallback {
    final Radio195570 radio;
    final AudioItem item;

    Radio195570$16(Radio195570 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public void onTrackInfoResult(TrackInfo info) {
        radio.removeDialog(3);
        Radio195570.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year but still shows the dialog with the item's
        // title and description.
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
        Radio195570.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        // The fields and views are filled before the dialog is prepared and shown.
        Radio195570.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
