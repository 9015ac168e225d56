/*
 * When a TrackInfo lookup returns, fills Radio194859's track-info fields for one AudioItem and
 * replaces dialog 3 with dialog 2. Title and description always come from the item. Artist, album
 * and year come from the result, or are emptied when it is null.
 */
package com.renbelix.narodnamuzika;

final class Radio194859$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio194859 radio;

    Radio194859$16(Radio194859 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio194859.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Cleared in both cases, so a Shoutcast value left from an earlier display does not show.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio194859.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio194859.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
