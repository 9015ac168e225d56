/*
 * Callback that receives fetched track details for one item. It closes dialog 3, fills the radio's
 * track-info fields, refreshes the views and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Radio194871 radio;
    final AudioItem item;

    TrackInfoReceiver(Radio194871 radioArg, AudioItem itemArg) {
        radio = radioArg;
        item = itemArg;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio194871.clearTrackInfo(radio);
        // The title and description always come from the item, whatever the callback received.
        radio.trackInfoTitle = item.title;
        // A null trackInfo gives blank artist, album and year instead of dereferencing null.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, because this path never supplies one.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio194871.updateTrackInfoViews(radio);

        radio.showingTrackInfo = true;
        // The dialog is prepared after the fields and views are updated, then shown.
        Radio194871.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
} // class TrackInfoReceiver
