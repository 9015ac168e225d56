/*
 * Fills Radio195557's track-info fields for one AudioItem from a TrackInfo callback, then removes
 * dialog 3 and shows dialog 2. The title and description always come from the item. Artist, album
 * and year come from trackInfo, or are empty strings when it is null. The shoutcast field is
 * always cleared.
 */
package com.renbelix.narodnamuzika;

final class Radio195557$16 implements TrackInfoCallback {
    final Radio195557 arg;
    private final AudioItem item;

    Radio195557$16(Radio195557 radio, AudioItem item) {
        arg = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        arg.removeDialog(3);
        arg.removeCoverImage();
        arg.trackInfoTitle = item.title;
        if (trackInfo != null) {
            arg.trackInfoArtist = trackInfo.artist;
            arg.trackInfoAlbum = trackInfo.album;
            arg.trackInfoYear = trackInfo.year;
        } else {
            arg.trackInfoArtist = "";
            arg.trackInfoAlbum = "";
            arg.trackInfoYear = "";
        }
        arg.trackInfoShoutcast = "";
        arg.trackInfoDescription = item.description;
        arg.updateTrackInfo();
        arg.showingTrackInfo = true;
        arg.showTrackInfoTitle();
        arg.showDialog(2);
    }
}
